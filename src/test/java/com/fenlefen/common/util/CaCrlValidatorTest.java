/*
 * Runs Pki.startGateway on a shared temp directory once, then checks that CACertValidator picks
 * the trusted issuer of a certificate and that CRLValidator trusts and applies only CRLs signed
 * with that issuer's key. Both tests read the CertStore singleton and the keys, names and
 * certificates statically imported from Pki, so they depend on start() having run first.
 */
package com.fenlefen.common.util;

import static com.fenlefen.security.Pki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.security.Pki;
import com.fenlefen.store.cert.CertStore;

/** H11: CA and CRL checks against the gateway's certificate store. */
class CaCrlValidatorTest {
    @TempDir
    static Path dir;
    static CertStore store;
    static X509Certificate gwLeaf;

    @BeforeAll
    static void start() throws Exception {
        Pki.startGateway(dir);
        store = CertStore.getInstance();
        gwLeaf = CertStore.decodeCert(leaf.getEncoded()); // as the gateway decodes a certificate
    }

    @Test
    void caAndCrlChecks() throws Exception {
        assertEquals(ca, new CACertValidator(store).getTrustedCA(leaf));
        // This CRL is passed as a Base64 string and the next one as raw bytes, so both
        // constructors are used; the two CRLs differ only in crl's last argument, and only the one
        // built with 3 lists the leaf.
        assertFalse(new CRLValidator(store, b64(crl(CA, caKey.getPrivate(), 4).getEncoded())).isRevoked(gwLeaf, store));
        CRLValidator revoking = new CRLValidator(store, crl(CA, caKey.getPrivate(), 3).getEncoded());
        assertTrue(revoking.isCRLTrusted());
        assertTrue(revoking.isRevoked(gwLeaf, store));
    }

    /** Refused: unknown issuer, forged signature, expired; a CRL of an untrusted or forged issuer. */
    @Test
    void refusals() throws Exception {
        CACertValidator cas = new CACertValidator(store);
        assertFalse(cas.validate(Pki.cert(CA, otherKey.getPrivate(), "CN=eve", otherKey.getPublic(), 7, -1, 30)));
        assertFalse(cas.validate(Pki.cert(CA, caKey.getPrivate(), "CN=old", leafKey.getPublic(), 8, -10, -1)));
        assertFalse(cas.validate(Pki.cert("CN=Nobody", otherKey.getPrivate(), "CN=orphan", otherKey.getPublic(), 9, -1, 30)));
        assertTrue(cas.validate(stranger), "a certificate in the store is trusted as it is");
        CRLValidator untrusted = new CRLValidator(store, crl("CN=Nobody", otherKey.getPrivate()).getEncoded());
        assertFalse(untrusted.isCRLTrusted());
        assertTrue(untrusted.isRevoked(gwLeaf, store), "no trusted CRL: every certificate counts as revoked");
        // The CRL carries the trusted CA's name but is signed with otherKey, so a matching issuer
        // name alone does not make a CRL trusted.
        assertFalse(new CRLValidator(store, crl(CA, otherKey.getPrivate()).getEncoded()).isCRLTrusted(), "forged");
    }
}
