/*
 * Runs CustomSocketFactory's main in a separate JVM as a TLS server on port 9999 and connects to
 * it twice from this JVM. The test writes a PKCS12 key store and trust store holding the stranger
 * certificate and otherKey from Pki, and passes them to the child through the javax.net.ssl system
 * properties. It builds one client context with that key and one without any key. The first
 * connection is retried until the server accepts; each connection sends a line and expects
 * server-hello back, and the server must still be alive afterwards.
 */
package com.fenlefen.common.ldap;

import static com.fenlefen.security.Pki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** I2: the TLS test server (CustomSocketFactory main, port 9999) greets clients with a trusted certificate and,
 * since the later setWantClientAuth decides, clients without one too. */
class CustomSocketFactoryTest {

    @Test
    void greetsClientsWithAndWithoutCertificate(@TempDir Path dir) throws Exception {
        // Both stores start empty from load(null, null). The stranger identity serves as the key
        // and as the only trusted certificate, so the same pair of stores covers both server and
        // client.
        KeyStore keys = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("stranger", otherKey.getPrivate(), "pw".toCharArray(), new Certificate[] { stranger });
        trust.load(null, null);
        trust.setCertificateEntry("stranger", stranger);
        // Writes each store to its own file, choosing the store by the file name's prefix.
        for (String f : new String[] { "keys.p12", "trust.p12" }) {
            try (OutputStream out = Files.newOutputStream(dir.resolve(f))) {
                (f.startsWith("keys") ? keys : trust).store(out, "pw".toCharArray());
            }
        }
        // Uses the same java binary and classpath as the test. Output goes to server.log, which
        // the retry loop shows when startup fails.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), "-Djavax.net.ssl.keyStore=" + dir.resolve("keys.p12"),
            "-Djavax.net.ssl.keyStorePassword=pw", "-Djavax.net.ssl.trustStore=" + dir.resolve("trust.p12"),
            "-Djavax.net.ssl.trustStorePassword=pw", CustomSocketFactory.class.getName())
            .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
        try {
            // PKIX factories over the same stores: withCert presents the stranger key, while
            // withoutCert only trusts the server.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(trust);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
            kmf.init(keys, "pw".toCharArray());
            SSLContext withCert = SSLContext.getInstance("TLS"), withoutCert = SSLContext.getInstance("TLS");
            withCert.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            withoutCert.init(null, tmf.getTrustManagers(), null);

            // Retries every 100 ms on ConnectException until the server listens; after 100
            // failures, or once the process has died, the assertion fails and shows the log.
            for (int i = 0; ; i++) {
                try (SSLSocket s = (SSLSocket) withCert.getSocketFactory().createSocket("127.0.0.1", 9999)) {
                    s.getOutputStream().write("client-hello\n".getBytes());
                    s.getOutputStream().flush();
                    assertEquals("server-hello", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                    break;
                } catch (java.net.ConnectException e) {
                    assertTrue(i < 100 && server.isAlive(), () -> "server did not start: " + read(dir.resolve("server.log")));
                    Thread.sleep(100);
                }
            }
            // Runs only after the first exchange succeeded, so the server is known to be up.
            try (SSLSocket s = (SSLSocket) withoutCert.getSocketFactory().createSocket("127.0.0.1", 9999)) {
                s.getOutputStream().write("client-hello\n".getBytes());
                s.getOutputStream().flush();
                assertEquals("server-hello", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine(),
                    "client certificates are wanted, not needed: a client without one is let in");
            }
            assertTrue(server.isAlive(), "the server goes on serving");
        } finally {
            // destroy() in finally stops the child JVM even when an assertion failed, which frees
            // port 9999.
            server.destroy();
        }
    }

    /**
     * Returns the log text, or the exception's text when the file cannot be read, so building the
     * failure message never throws.
     */
    static String read(Path p) {
        try {
            return String.join("\n", Files.readAllLines(p));
        } catch (IOException e) {
            return e.toString();
        }
    }
}
