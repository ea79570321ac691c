package com.fenlefen.common.ldap;

import static com.fenlefen.security.Pki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.*;
import java.nio.file.*;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.util.*;
import javax.naming.*;
import javax.naming.directory.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.dwe.Service;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.security.Pki;
import com.fenlefen.security.auth.UsernameAuthN;

/** I1: LDAP directory entities of the gateway against OpenLDAP slapd (Debian slapd) on loopback, plain and over ldaps. */
class LdapLookupTest {
    static final String BASE = "dc=example,dc=com", PEOPLE = "ou=people," + BASE, CA_DN = "cn=ca," + BASE;
    static Process slapd;
    static LdapLookup lookup;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        int port, tlsPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             ServerSocket t = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
            tlsPort = t.getLocalPort();
        }
        String url = "ldap://127.0.0.1:" + port + "/", schema = "include /etc/ldap/schema/%s.schema\n";
        // the ldaps certificate is issued by the CA that the gateway's certificate store holds
        Base64.Encoder pem = Base64.getMimeEncoder(64, "\n".getBytes());
        KeyPair server = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Files.writeString(dir.resolve("server.pem"), "-----BEGIN CERTIFICATE-----\n" + pem.encodeToString(cert(CA, caKey.getPrivate(),
            "CN=localhost", server.getPublic(), 8, -1, 30).getEncoded()) + "\n-----END CERTIFICATE-----\n");
        Files.writeString(dir.resolve("server.key"), "-----BEGIN PRIVATE KEY-----\n" + pem.encodeToString(server.getPrivate().getEncoded())
            + "\n-----END PRIVATE KEY-----\n");
        Files.createDirectory(dir.resolve("db"));
        Files.writeString(dir.resolve("slapd.conf"), String.format(schema, "core") + String.format(schema, "cosine") + String.format(schema,
            "inetorgperson") + "TLSCertificateFile " + dir + "/server.pem\nTLSCertificateKeyFile " + dir + "/server.key\n"
            + "modulepath /usr/lib/ldap\nmoduleload back_mdb\ndatabase mdb\nsuffix " + BASE + "\nrootdn cn=admin," + BASE
            + "\nrootpw secret\ndirectory " + dir + "/db\n");
        slapd = new ProcessBuilder("/usr/sbin/slapd", "-d", "0", "-h", url + " ldaps://127.0.0.1:" + tlsPort + "/", "-f", dir + "/slapd.conf")
            .redirectErrorStream(true)
            .redirectOutput(dir.resolve("slapd.log").toFile()).start();
        Hashtable<String, Object> env = new Hashtable<>(Map.of(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory",
            Context.PROVIDER_URL, url, Context.SECURITY_PRINCIPAL, "cn=admin," + BASE, Context.SECURITY_CREDENTIALS, "secret"));
        DirContext root = null;
        for (int i = 0; root == null; i++) {
            try {
                root = new InitialDirContext(env);
            } catch (NamingException e) {
                assertTrue(i < 100 && slapd.isAlive(), "slapd did not start: " + dir.resolve("slapd.log"));
                Thread.sleep(100);
            }
        }
        root.createSubcontext(BASE, attrs("objectClass", "dcObject", "objectClass", "organization", "o", "x", "dc", "example"));
        root.createSubcontext(PEOPLE, attrs("objectClass", "organizationalUnit", "ou", "people"));
        Attributes alice = attrs("objectClass", "inetOrgPerson", "cn", "a", "sn", "a", "uid", "alice", "userPassword", "pw-a", "mail", "a@x");
        alice.put("userCertificate;binary", leaf.getEncoded());
        root.createSubcontext("uid=alice," + PEOPLE, alice);
        root.createSubcontext("uid=bob," + PEOPLE, attrs("objectClass", "inetOrgPerson", "cn", "b", "sn", "b", "uid", "bob", "userPassword", "pw-b"));
        Attributes ca = attrs("objectClass", "organizationalRole", "objectClass", "pkiCA", "cn", "ca");
        ca.put("cACertificate;binary", Pki.ca.getEncoded());
        ca.put("certificateRevocationList;binary", crl(CA, caKey.getPrivate(), 7).getEncoded());
        root.createSubcontext(CA_DN, ca);

        String f = "<field name=\"%s\" type=\"string\" cardinality=\"?\"/>", v = "<field name=\"%s\"><value>%s</value></field>";
        String types = "<entityType name=\"LdapDirectory\">" + String.format(f, "name") + String.format(f, "url") + String.format(f, "authType")
            + String.format(f, "userName") + String.format(f, "authRealm") + String.format(f, "sslEnabled")
            + "<field name=\"sslCertificate\" type=\"@Certificate\" cardinality=\"?\"/><field name=\"password\" type="
            + "\"encrypted\" cardinality=\"?\"/></entityType><entityType name=\"Property\">" + String.format(f, "name") + String.format(f,
            "value") + "</entityType>";
        String entity = "<entity type=\"LdapDirectory\" id=\"900\">" + String.format(v, "name", "dir") + String.format(v, "url", url)
            + String.format(v, "authType", "simple") + String.format(v, "userName", "cn=admin," + BASE) + String.format(v, "password",
            b64("secret".getBytes())) + "<entity type=\"Property\" id=\"901\">" + String.format(v, "name", "java.naming.referral")
            + String.format(v, "value", "ignore") + "</entity></entity>";
        String tls = entity.replace("id=\"90", "id=\"91").replace(url, "ldaps://localhost:" + tlsPort + "/")
            .replace(">dir</value></field>", ">dir-tls</value></field>" + String.format(v, "sslEnabled", "true"));
        Path gw = Files.writeString(dir.resolve("gw.xml"), Files.readString(Path.of("004_fenlefen/src/main/resources/conf/gateway.xml"))
            .replace("<entity type=\"Root\" id=\"1\">", types + "<entity type=\"Root\" id=\"1\">" + entity + tls)
            .replace("<entity type=\"Certificates\" id=\"60\"/>", "<entity type=\"Certificates\" id=\"60\"><entity type=\"Certificate\" id=\"920\">"
                + String.format(v, "dname", "ca") + String.format(v, "content", b64(Pki.ca.getEncoded())) + "</entity></entity>"));
        Service.start(gw.toFile());
        Service s = Service.getInstance();
        lookup = new LdapLookup(s.getStore(), new ShorthandKeyFinder(s.getStore()).getEntity("/[LdapDirectory]name=dir"), s.getPasswordCipher());
    }

    @AfterAll
    static void stop() {
        lookup.release();
        slapd.destroy();
    }

    @Test
    void connectsSearchesAndReadsCertificatesAndCrl() throws Exception {
        lookup.testcon();
        NamingEnumeration<SearchResult> r = lookup.search(PEOPLE, "(mail={0})", new String[] { "a@x" }, new SearchControls(2, 0, 0, null, false, false));
        assertEquals("uid=alice," + PEOPLE, r.next().getNameInNamespace());
        assertFalse(r.hasMore());
        CertificateFactory x509 = CertificateFactory.getInstance("X.509");
        assertEquals(List.of(leaf), lookup.getUserCertificates("uid=alice," + PEOPLE, x509));
        assertEquals(List.of(ca), lookup.getCACertificates(CA_DN, x509));
        assertEquals(7, lookup.getCRL(CA_DN).get(0).getRevokedCertificates().iterator().next().getSerialNumber().intValue());
    }

    /** sslEnabled: LDAP over TLS, the server trusted through the gateway's certificate store. */
    @Test
    void searchesOverLdaps() throws Exception {
        Service s = Service.getInstance();
        LdapLookup tls = new LdapLookup(s.getStore(), new ShorthandKeyFinder(s.getStore()).getEntity("/[LdapDirectory]name=dir-tls"), s.getPasswordCipher());
        try {
            NamingEnumeration<SearchResult> r = tls.search(PEOPLE, "(uid={0})", new String[] { "bob" }, new SearchControls(2, 0, 0, null, false, false));
            assertEquals("uid=bob," + PEOPLE, r.next().getNameInNamespace());
        } finally {
            tls.release();
        }
    }

    /** checkUserExists: search, bind as the user found, authorization attribute required; user names are escaped. */
    @Test
    void checksUsersAndBindsAsThem() throws Exception {
        Properties alice = check("alice", "pw-a", false, true, "mail");
        assertEquals("a@x", alice.getProperty("mail"));
        assertEquals("uid=alice," + PEOPLE, alice.getProperty("LOGIN_ATTRIBUTE"));
        assertThrows(NamingException.class, () -> check("alice", "wrong", false, true, "mail"));
        assertThrows(NamingException.class, () -> check("bob", "pw-b", false, true, "mail"), "no mail attribute");
        NamingException none = assertThrows(NamingException.class, () -> check("*", null, false, false, null));
        assertTrue(none.getMessage().contains("empty search results"), none.getMessage());
        assertEquals("uid=bob," + PEOPLE, check("bob", null, true, false, null).getProperty("LOGIN_ATTRIBUTE"), "uid in the base");
    }

    static Properties check(String user, String pw, boolean inBase, boolean bind, String authz) throws NamingException {
        UsernameAuthN.UserCredentials c = new UsernameAuthN() { }.newUserCredentials(user, pw == null ? null : pw.toCharArray());
        return lookup.checkUserExists(c, PEOPLE, "inetOrgPerson", "uid", null, authz, inBase, bind, true, authz == null);
    }

    static Attributes attrs(String... kv) {
        Attributes a = new BasicAttributes(true);
        for (int i = 0; i < kv.length; i += 2) {
            if (a.get(kv[i]) == null)
                a.put(kv[i], kv[i + 1]);
            else
                a.get(kv[i]).add(kv[i + 1]);
        }
        return a;
    }
}
