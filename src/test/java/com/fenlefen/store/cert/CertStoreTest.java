/*
 * Starts the gateway once from the Pki fixtures and queries the CertStore singleton it loads. The
 * tests cover lookups of personal info by alias, by subject key identifier and by issuer and
 * serial, as well as chain building and a trust manager. They also cover lookups by subject name
 * when an expired and a valid certificate share it, and decoding certificates from text and bytes.
 * All tests share that one store.
 */
package com.fenlefen.store.cert;

import static com.fenlefen.security.Pki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.security.cert.*;
import java.security.interfaces.ECPrivateKey;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.security.CertFactories;
import com.fenlefen.security.Pki;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.security.cert.PrincipalFactory;

/** H1: the certificate store module as the gateway loads it from its Certificates entity. */
class CertStoreTest {
    @TempDir
    static Path dir;
    static CertStore store;

    @BeforeAll
    static void start() throws Exception {
        Pki.startGateway(dir);
        store = CertStore.getInstance();
    }

    @Test
    void loadsLooksUpAndChains() throws Exception {
        PersonalInfo alice = store.getPersonalInfoByAlias("alice");
        assertEquals(leaf, alice.certificate);
        // Compares only the private EC scalar, so the check does not depend on which key class or
        // encoding the store returns.
        assertEquals(((ECPrivateKey) leafKey.getPrivate()).getS(), ((ECPrivateKey) alice.privateKey).getS(), "key (PKCS#8) read");
        assertNotNull(store.getPersonalInfoByAlias("ca").privateKey, "CA key (PEM) read");
        // The chain runs from the certificate itself up to the CA.
        assertArrayEquals(new X509Certificate[] { leaf, ca }, alice.chain);
        assertEquals(alice, store.getPersonalInfoBySKI(CertFactories.getSubjectKeyIdentifier(leaf)));
        // The serial is given as decimal text, together with the issuer name.
        assertEquals(alice, store.getPersonalInfoByIssuerSerial(CA, "3"));
        ((X509TrustManager) store.createTrustManager()).checkServerTrusted(new X509Certificate[] { leaf, ca }, "EC");
        assertEquals(List.of(leaf, ca), store.getX509CertificateChain(alice.certificate, true), "by name: the valid CA");
    }

    /** Two certificates have the CA's name: lookups by name take the valid one, not the expired one stored first. */
    @Test
    void nameLookupsPreferValidCertificates() throws Exception {
        assertEquals(ca, store.getCertificate(PrincipalFactory.createPrincipal(CA)));
        assertEquals(List.of(ca), store.getCertificates(PrincipalFactory.createPrincipal(CA)));
        assertEquals(ca, store.getCertificate(PrincipalFactory.createPrincipal("cn=test ca, o=fenlefen")), "names match canonically");
        assertNull(store.getPersonalInfoByAlias("engine").privateKey, "its engine is missing; the certificate loads");
    }

    /** A certificate or chain arrives as base64, PEM, PKCS#7 or PkiPath; garbage is refused. */
    @Test
    void decodesCertificateForms() throws Exception {
        String pem = "-----BEGIN CERTIFICATE-----\n" + b64(leaf.getEncoded()) + "\n-----END CERTIFICATE-----\n";
        // Copying into a List lets the result compare with List.of whatever collection type
        // getCertificates returns, since a List equals only another List.
        assertEquals(List.of(leaf), List.copyOf(store.getCertificates(b64(leaf.getEncoded()))));
        assertEquals(List.of(leaf), List.copyOf(store.getCertificates(pem)));
        CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(List.of(leaf, ca));
        assertEquals(path.getCertificates(), List.copyOf(store.getCertificates(b64(path.getEncoded("PKCS7")))));
        // The byte[] overload gets the base64 text as bytes, not raw DER.
        assertEquals(path.getCertificates(), List.copyOf(store.getCertificates(b64(path.getEncoded("PkiPath")).getBytes())));
        assertThrows(CertificateException.class, () -> store.getCertificates("bm90IGEgY2VydA=="));
    }
}
