package com.fenlefen.security;

import static com.fenlefen.security.Pki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.security.MessageDigest;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.Fork;

/** H2: the certificate factories (CertFactories main) and subject key identifiers. */
class CertFactoriesTest {
    @TempDir
    Path dir;

    @Test
    void mainReadsPublicKeysWithEveryFactory() throws Exception {
        // The leaf certificate goes into a certs directory under the directory passed to main.
        Files.write(Files.createDirectories(dir.resolve("certs")).resolve("alice.cer"), leaf.getEncoded());
        String out = Fork.run(dir.toFile(), CertFactories.class.getName(), dir.toString());
        assertTrue(out.contains("test factory IAIK") && out.contains("test factory SUN") && out.contains("test factory Fenlefen"), out);
        // The leaf key is EC on the named curve P-256.
        assertTrue(out.contains("EC curve: 1.2.840.10045.3.1.7"), out);
        // Any failure line, missing IAIK, or exception text in the output fails the test.
        assertFalse(out.contains("failure") || out.contains("no IAIK") || out.contains("Exception"), out);
    }

    /** From the extension, or computed (SHA-1 of the key bits) when there is none: both agree. */
    @Test
    void subjectKeyIdentifier() throws Exception {
        // Hashes only the contents of the key's BIT STRING, not the whole SubjectPublicKeyInfo
        // encoding.
        byte[] bits = SubjectPublicKeyInfo.getInstance(leafKey.getPublic().getEncoded()).getPublicKeyData().getBytes();
        String expected = b64(MessageDigest.getInstance("SHA-1").digest(bits));
        assertEquals(expected, CertFactories.getSubjectKeyIdentifier(leaf));
        // A version 1 certificate has no extensions. For the same key, the computed identifier
        // must match the one read from the leaf's extension.
        assertEquals(expected, CertFactories.getSubjectKeyIdentifier(new JcaX509CertificateConverter().getCertificate(
            new JcaX509v1CertificateBuilder(leaf.getSubjectX500Principal(), leaf.getSerialNumber(), leaf.getNotBefore(), leaf.getNotAfter(),
                leaf.getSubjectX500Principal(), leafKey.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(leafKey.getPrivate())))));
    }
}
