package com.fenlefen.security;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.*;
import java.security.*;
import java.security.cert.*;
import java.util.*;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test PKI (EC, made with BouncyCastle), and a gateway whose Certificates and UserStore hold it. */
public final class Pki {
    public static final String CA = "CN=Test CA,O=Fenlefen";
    public static final KeyPair caKey = ec(), leafKey = ec(), otherKey = ec();
    /** expired, with the CA's name; stored before the CA */
    public static final X509Certificate oldCa = cert(CA, otherKey.getPrivate(), CA, otherKey.getPublic(), 1, -20, -10);
    public static final X509Certificate ca = cert(CA, caKey.getPrivate(), CA, caKey.getPublic(), 2, -1, 3650);
    public static final X509Certificate leaf = cert(CA, caKey.getPrivate(), "CN=alice,O=Fenlefen", leafKey.getPublic(), 3, -1, 365);
    public static final X509Certificate stranger = cert("CN=Stranger", otherKey.getPrivate(), "CN=Stranger", otherKey.getPublic(), 5, -1, 365);

    static KeyPair ec() {
        try {
            return KeyPairGenerator.getInstance("EC").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Valid from/to days from now, with a subject key identifier. */
    public static X509Certificate cert(String issuer, PrivateKey signer, String subject, PublicKey key, long serial, int from, int to) {
        try {
            long now = System.currentTimeMillis(), day = 86400000L;
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Principal(issuer), BigInteger.valueOf(serial),
                new Date(now + from * day), new Date(now + to * day), new X500Principal(subject), key);
            b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key));
            return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static X509CRL crl(String issuer, PrivateKey signer, long... revoked) throws Exception {
        X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(new X500Principal(issuer).getEncoded()), new Date());
        for (long s : revoked) {
            b.addCRLEntry(BigInteger.valueOf(s), new Date(), 1);
        }
        return new JcaX509CRLConverter().getCRL(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }

    public static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /** field/value pairs, "ref=" values are references, an empty field name adds raw XML */
    static String fields(String... f) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.length; i += 2) {
            String v = f[i + 1].startsWith("ref=") ? "<value " + f[i + 1] + "/>" : "<value>" + f[i + 1] + "</value>";
            sb.append(f[i].isEmpty() ? f[i + 1] : "<field name=\"" + f[i] + "\">" + v + "</field>");
        }
        return sb.toString();
    }

    static String entity(String type, int id, String... f) {
        return "<entity type=\"" + type + "\" id=\"" + id + "\">" + fields(f) + "</entity>";
    }

    static String cert(int id, String alias, X509Certificate c, String... f) throws Exception {
        return entity("Certificate", id, "dname", alias, "content", b64(c.getEncoded()), "", fields(f));
    }

    /** The shipped configuration with these certificates (one key in a missing engine) and alice in group admins. */
    public static void startGateway(Path dir) throws Exception {
        String pem = "-----BEGIN PRIVATE KEY-----\n" + b64(caKey.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
        String certs = cert(62, "old ca", oldCa) + cert(63, "ca", ca, "key", b64(pem.getBytes()))
            + cert(64, "alice", leaf, "issuer", "ref=\"63\"", "key", b64(leafKey.getPrivate().getEncoded()))
            + cert(65, "engine", stranger, "storeType", "OPENSSL", "engine", "nosuch", "keyId", "k1", "conversation", "1234");
        String users = entity("User", 66, "name", "alice", "password", b64("secret".getBytes()), "certificate", "ref=\"64\"",
                "", entity("IdentityAttribute", 67, "name", "email", "value", "alice@example.org"))
            + entity("Group", 70, "name", "admins", "member", "ref=\"66\"", "", entity("IdentityAttribute", 71, "name", "email", "value", "admins@example.org"));
        try (InputStream in = Pki.class.getResourceAsStream("/conf/gateway.xml")) {
            String xml = new String(in.readAllBytes(), "UTF-8").replace("<entity type=\"Certificates\" id=\"60\"/>",
                entity("Certificates", 60, "", certs)).replace("<entity type=\"UserStore\" id=\"61\"/>", entity("UserStore", 61, "", users));
            com.fenlefen.dwe.Service.start(Files.writeString(dir.resolve("gateway.xml"), xml).toFile());
        }
    }
}
