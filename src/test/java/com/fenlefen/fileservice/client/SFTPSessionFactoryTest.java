/*
 * Runs SFTP sessions from SFTPSessionFactory against a real sshd started on loopback in a
 * temporary directory. Setup creates a host key and a passphrase-protected client key with
 * ssh-keygen, authorizes the client key and records the host key's MD5 and SHA-256 fingerprints.
 * It then adds a KeyPairs module, the key pair and two SFTPConnection entities to the gateway
 * configuration and starts the gateway. The "md5" connection takes its user, port and fingerprint
 * from a Message through selectors, and the "sha256" connection holds literal values. The two
 * tests share this one sshd and gateway, and the last step of the second test checks that a wrong
 * fingerprint or a wrong passphrase is refused.
 */
package com.fenlefen.fileservice.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.precipitate.ESSolutionPack;

/** H14: SFTP with a key pair of the KeyPairs module and a trusted host fingerprint, to an sshd on loopback. */
class SFTPSessionFactoryTest {

    /**
     * The loopback address as text, used both as the sshd listen address and as the configured
     * host.
     */
    static final String LOOP = InetAddress.getLoopbackAddress().getHostAddress();
    static final String USER = System.getProperty("user.name");
    /**
     * Passphrase of the client private key; it is also stored base64-encoded in the connection's
     * password field.
     */
    static final String PASS = "key-pass";
    static Path dir;
    static Process sshd;
    static int port;
    /**
     * The host key's MD5 fingerprint without its "MD5:" prefix, set in setup and used by the
     * tests.
     */
    static String md5;

    @BeforeAll
    static void startSshdAndGateway(@TempDir Path d) throws Exception {
        dir = d;
        // `-N ""` leaves the host key without a passphrase; the client key below gets PASS. `-m
        // PEM` writes the private keys in PEM form.
        run("ssh-keygen", "-q", "-t", "ecdsa", "-m", "PEM", "-N", "", "-f", dir + "/host_key");
        run("ssh-keygen", "-q", "-t", "ecdsa", "-m", "PEM", "-N", PASS, "-f", dir + "/client_key");
        Files.copy(dir.resolve("client_key.pub"), dir.resolve("authorized_keys"));
        // `ssh-keygen -l` prints the bit count, then "MD5:..." or "SHA256:...", then the comment;
        // the second field is taken, and `substring(4)` or `substring(7)` strips the "MD5:" or
        // "SHA256:" prefix.
        md5 = run("ssh-keygen", "-l", "-E", "md5", "-f", dir + "/host_key.pub").split(" ")[1].substring(4);
        String sha256 = run("ssh-keygen", "-l", "-E", "sha256", "-f", dir + "/host_key.pub").split(" ")[1].substring(7);
        // Binds port 0 to get a free port, then closes the socket so sshd can bind the same port;
        // another process could take it in between.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // sshd config that listens only on loopback, accepts only the authorized key, skips the
        // ownership checks on the temporary files and serves SFTP in-process.
        Files.writeString(dir.resolve("sshd_config"), "ListenAddress " + LOOP + "\nHostKey " + dir + "/host_key\nPidFile " + dir
            + "/sshd.pid\nAuthorizedKeysFile " + dir + "/authorized_keys\nStrictModes no\nUsePAM no\nPasswordAuthentication no\n"
            + "KbdInteractiveAuthentication no\nSubsystem sftp internal-sftp\n");
        Path log = dir.resolve("sshd.log");
        // `-D` keeps sshd in the foreground so this Process handle stays valid, and `-e` sends its
        // log to stderr, which goes to the log file.
        sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir + "/sshd_config", "-p", "" + port)
            .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Polls the log every 100 ms for the listening line and fails after 100 tries (about 10
        // s), or at once if sshd exits.
        for (int i = 0; !Files.readString(log).contains("Server listening"); i++) {
            assertTrue(i < 100 && sshd.isAlive(), () -> "sshd did not start: " + log.toFile());
            Thread.sleep(100);
        }
        // Type definitions inserted into the configuration: the KeyPairs module, plus KeyPair and
        // SFTPConnection built through `type`, with the client key pair as a reference to a
        // KeyPair.
        String types = "<entityType name=\"KeyPairs\" extends=\"LoadableModule\"><constant name=\"class\" type=\"string\" "
            + "value=\"com.fenlefen.store.keypairs.KeyPairs\"/></entityType>" + type("KeyPair publicKey:binary privateKey:encrypted")
            + type("SFTPConnection name host port username password:encrypted sftpClientKeyPair:@KeyPair hostFingerprintHashAlg hostFingerPrint");
        // Entity 941 is the key pair inside module 940. Connection 942 ("md5") reads its port and
        // fingerprint from `${sftp.*}` selectors, and 943 ("sha256") has the literal port, the
        // SHA256 hash algorithm and the fingerprint.
        String entities = "<entity type=\"KeyPairs\" id=\"940\"><entity type=\"KeyPair\" id=\"941\">"
            + f("publicKey", b64(Files.readAllBytes(dir.resolve("client_key.pub"))))
            + f("privateKey", b64(Files.readAllBytes(dir.resolve("client_key")))) + "</entity></entity>"
            + conn(942, "md5", "${sftp.port}", "", "${sftp.fp}") + conn(943, "sha256", "" + port, f("hostFingerprintHashAlg", "SHA256"), sha256);
        String xml;
        try (InputStream in = SFTPSessionFactoryTest.class.getResourceAsStream("/conf/gateway.xml")) {
            // Places the types and entities just before the Root entity with id 1 in the bundled
            // gateway.xml, so they load with the rest of the configuration.
            xml = new String(in.readAllBytes()).replace("<entity type=\"Root\" id=\"1\">", types + "<entity type=\"Root\" id=\"1\">" + entities);
        }
        Service.start(Files.writeString(dir.resolve("gateway.xml"), xml).toFile());
    }

    @AfterAll
    static void stopSshd() throws InterruptedException {
        if (sshd != null) {
            sshd.destroy();
            sshd.waitFor();   // sshd removes its pid file on the way out
        }
    }

    @Test
    void transfersFilesWithTheConfiguredKeyPair() throws Exception {
        // Connecting with a Message resolves the connection's `${sftp.user}`, `${sftp.port}` and
        // `${sftp.fp}` from it.
        Session s = factory("md5").connect(message(md5));
        s.mkdir(dir + "/out");
        assertTrue(s.changeWorkingDirectory(dir + "/out"));
        // Writes to a temporary name and renames it, then expects an 8-byte regular file ("order
        // 42") in the listing.
        s.write(new ByteArrayInputStream("order 42".getBytes()), "order.tmp");
        s.rename("order.tmp", "order.xml");
        FTPFile[] files = s.list();
        assertTrue(Arrays.stream(files).anyMatch(f -> f.getName().equals("order.xml") && f.isFile() && f.getSize() == 8),
            Arrays.toString(files));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        s.read("order.xml", got);
        assertEquals("order 42", got.toString());
        assertTrue(s.remove("order.xml"));
        assertFalse(s.fileExists("order.xml"));
        s.close();
        assertFalse(s.isOpen());
    }

    @Test
    void hostFingerprintsKeyPassphraseAndPathErrors() throws Exception {
        // Connects with explicit host, port, user and key passphrase instead of a Message.
        Session s = factory("sha256").connect(LOOP, port, USER, PASS);
        Files.writeString(dir.resolve("plain.txt"), "x");
        // Creating a directory where a file already exists must fail.
        assertThrows(IOException.class, () -> s.mkdir(dir + "/plain.txt"));
        assertFalse(s.fileExists(dir.toString()), "a directory is no file");
        assertTrue(s.fileExists(dir + "/plain.txt"));
        assertThrows(IOException.class, () -> s.get(dir + "/missing"));
        s.close();
        // Replacing every hex digit with 0 gives a fingerprint that does not match the host key,
        // so the connection must be refused.
        assertThrows(IOException.class, () -> factory("md5").connect(message(md5.replaceAll("[0-9a-f]", "0"))), "untrusted host");
        // A wrong passphrase cannot unlock the client key, so the connection must fail.
        assertThrows(IOException.class, () -> factory("sha256").connect(LOOP, port, USER, "not the key passphrase"));
    }

    /**
     * Configures a new factory from the SFTPConnection entity with the given name, using the
     * running gateway's store and password cipher.
     */
    static SFTPSessionFactory factory(String name) throws Exception {
        EntityStore es = Service.getInstance().getStore();
        SFTPSessionFactory factory = new SFTPSessionFactory();
        factory.configure(new ESSolutionPack(es, Service.getInstance().getPasswordCipher(), null),
            new ShorthandKeyFinder(es).getEntity("/[SFTPConnection]name=" + name));
        return factory;
    }

    /**
     * Supplies the three values the "md5" connection's selectors read; the port goes in as an int.
     */
    static Message message(String fingerprint) {
        Message m = new Message(null, null);
        m.put("sftp.user", USER);
        m.put("sftp.port", port);
        m.put("sftp.fp", fingerprint);
        return m;
    }

    /**
     * Builds one SFTPConnection entity that always refers to key pair 941; `more` holds optional
     * extra fields such as the hash algorithm.
     */
    static String conn(int id, String name, String port, String more, String fingerprint) {
        return "<entity type=\"SFTPConnection\" id=\"" + id + "\">" + f("name", name) + f("host", LOOP) + f("port", port)
            + f("username", "${sftp.user}") + f("password", b64(PASS.getBytes()))
            + "<field name=\"sftpClientKeyPair\"><value ref=\"941\"/></field>" + more + f("hostFingerPrint", fingerprint) + "</entity>";
    }

    /**
     * Turns "Name field[:type] ..." into an entityType whose fields are all optional. Appending
     * ":string" supplies the default type: "publicKey:binary" splits to publicKey and binary,
     * while "name" becomes name and string.
     */
    static String type(String spec) {
        String[] names = spec.split(" ");
        StringBuilder sb = new StringBuilder("<entityType name=\"" + names[0] + "\">");
        for (int i = 1; i < names.length; i++) {
            String[] nt = (names[i] + ":string").split(":");
            sb.append("<field name=\"" + nt[0] + "\" type=\"" + nt[1] + "\" cardinality=\"?\"/>");
        }
        return sb + "</entityType>";
    }

    /**
     * The value goes into the XML unescaped, so it must not hold markup characters.
     */
    static String f(String name, String value) {
        return "<field name=\"" + name + "\"><value>" + value + "</value></field>";
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /**
     * Merges stderr into the output, fails the test on a nonzero exit code with the output as the
     * message, and returns the output.
     */
    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }
}
