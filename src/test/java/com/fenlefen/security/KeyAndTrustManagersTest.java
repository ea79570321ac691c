/*
 * Tests MapBackedX509KeyManager and MinimalTrustManager with certificates and keys from Pki. A
 * mutual TLS 1.3 handshake runs on loopback: the server uses a SunX509 key manager over an
 * in-memory PKCS12 store, the client uses the map-backed manager holding alice, and both sides use
 * TRUST_CA. Client alias selection is then checked, and several chains are expected to be refused
 * by the trust manager.
 */
package com.fenlefen.security;

import static com.fenlefen.security.Pki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.*;
import java.util.List;
import java.util.concurrent.*;

import javax.net.ssl.*;

import org.junit.jupiter.api.Test;

/** H10: TLS key and trust managers (MapBackedX509KeyManager, MinimalTrustManager). */
class KeyAndTrustManagersTest {
    /**
     * Built from the single CA certificate and shared by client and server contexts.
     */
    static final MinimalTrustManager TRUST_CA = new MinimalTrustManager(List.of(ca));

    static MapBackedX509KeyManager keys() {
        MapBackedX509KeyManager km = new MapBackedX509KeyManager();
        // The chain runs leaf first, then its issuer ca, paired with the leaf's private key.
        km.put("alice", new MapBackedX509KeyManager.Entry(new X509Certificate[] { leaf, ca }, leafKey.getPrivate()));
        return km;
    }

    static SSLContext tls(KeyManager km) throws Exception {
        SSLContext c = SSLContext.getInstance("TLSv1.3");
        c.init(new KeyManager[] { km }, new TrustManager[] { TRUST_CA }, null);
        return c;
    }

    /** Mutual TLS on loopback: the client presents alice, chosen by the issuer the server asks for; both trust the CA alone. */
    @Test
    void mutualTlsHandshake() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // The server presents the CA certificate itself under an empty password, so a client that
        // trusts ca accepts it.
        ks.setKeyEntry("server", caKey.getPrivate(), new char[0], new X509Certificate[] { ca });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, new char[0]);
        try (SSLServerSocket ss = (SSLServerSocket) tls(kmf.getKeyManagers()[0]).getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
             SSLSocket c = (SSLSocket) tls(keys()).getSocketFactory().createSocket(ss.getInetAddress(), ss.getLocalPort())) {
            // Needing client auth makes the handshake fail unless the client presents a chain the
            // server's TRUST_CA accepts.
            ss.setNeedClientAuth(true);
            // accept runs on another thread because the client's startHandshake blocks until the
            // server answers; the future yields the first certificate the client presented.
            Future<Object> peer = Executors.newSingleThreadExecutor().submit(() -> {
                try (SSLSocket s = (SSLSocket) ss.accept()) {
                    return s.getSession().getPeerCertificates()[0];
                }
            });
            c.startHandshake();
            assertEquals(leaf, peer.get(10, TimeUnit.SECONDS));
        }
        assertEquals("alice", keys().chooseClientAlias(new String[] { "EC" }, null, null), "no issuers named: any will do");
        MapBackedX509KeyManager none = keys();
        // The entry under "." has no chain or key, and selection with an issuer list is still
        // expected to return alice without failing.
        none.put(".", new MapBackedX509KeyManager.Entry((X509Certificate[]) null, null));
        assertEquals("alice", none.chooseClientAlias(new String[] { "EC" }, new Principal[] { ca.getSubjectX500Principal() }, null));
    }

    /** A chain is refused when a link's signature fails, a certificate expired, or no certificate on it is trusted. */
    @Test
    void trustManagerRefusals() {
        X509Certificate expired = Pki.cert(CA, caKey.getPrivate(), "CN=old", leafKey.getPublic(), 9, -10, -1);
        X509Certificate byLeaf = Pki.cert("CN=alice,O=Fenlefen", leafKey.getPrivate(), "CN=bob", otherKey.getPublic(), 10, -1, 365);
        // Each chain is expected to throw: stranger alone, leaf followed by stranger, the
        // expired-case certificate under ca, and a certificate signed with the leaf's key above
        // leaf and ca.
        for (X509Certificate[] chain : new X509Certificate[][] { { stranger }, { leaf, stranger }, { expired, ca }, { byLeaf, leaf, ca } }) {
            assertThrows(CertificateException.class, () -> TRUST_CA.checkServerTrusted(chain, "EC"));
        }
        // Even when the expired-case certificate is itself the trust anchor, it is expected to be
        // refused.
        assertThrows(CertificateException.class, () -> new MinimalTrustManager(List.of(expired)).checkServerTrusted(new X509Certificate[] { expired }, "EC"));
    }
}
