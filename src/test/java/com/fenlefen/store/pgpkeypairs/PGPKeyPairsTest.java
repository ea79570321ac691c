/*
 * Builds an RSA OpenPGP key ring protected by a passphrase, writes it into the PGPKeyPairs entity
 * of a copy of the gateway configuration, and starts the gateway from that copy. The tests then
 * read the pairs back through the PGPKeyPairs singleton. One test encrypts a message to the public
 * key and decrypts it with the secret key found by alias, key ID and passphrase. The other checks
 * the count, a public-only pair and the failure cases.
 */
package com.fenlefen.store.pgpkeypairs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;

import org.bouncycastle.bcpg.*;
import org.bouncycastle.openpgp.*;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.dwe.Service;

/** H5: the gateway loads the PGP key pairs of its configuration; a message encrypted to one opens with its passphrase. */
class PGPKeyPairsTest {

    /**
     * The passphrase that encrypts the secret key in the ring, which findSecretKey must be given
     * to unlock it.
     */
    static final char[] PASS = "s3cret".toCharArray();
    static long keyId;
    static PGPPublicKey publicKey;
    static byte[] publicRing;

    @BeforeAll
    static void startGateway(@TempDir Path dir) throws Exception {
        org.bouncycastle.openpgp.PGPKeyPair kp = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL,
            KeyPairGenerator.getInstance("RSA").generateKeyPair(), new Date());
        // BouncyCastle's key ring generator takes a SHA-1 calculator for the secret key checksum;
        // the same calculator also feeds the AES-256 passphrase encryptor.
        PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
        // The two nulls leave out the hashed and unhashed signature subpackets; the key is
        // self-certified under the user ID with SHA-256.
        PGPKeyRingGenerator gen = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, kp, "alice@example.org", sha1,
            null, null, new JcaPGPContentSignerBuilder(kp.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
            new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).build(PASS));
        keyId = kp.getKeyID();
        publicKey = kp.getPublicKey();
        publicRing = gen.generatePublicKeyRing().getEncoded();
        ByteArrayOutputStream armored = new ByteArrayOutputStream();
        // Closing the armored stream writes its end line, so the armored bytes are complete only
        // after this block.
        try (ArmoredOutputStream out = new ArmoredOutputStream(armored)) {
            gen.generateSecretKeyRing().encode(out);
        }
        // Pair 930 carries both the public and the secret ring; pair 931 passes an empty string,
        // so it holds only the public ring.
        String pairs = pair(930, "alice", f("privateKey", armored.toByteArray())) + pair(931, "alice-public", "");
        String xml;
        try (InputStream in = PGPKeyPairsTest.class.getResourceAsStream("/conf/gateway.xml")) {
            // The replace only works if the resource holds exactly this empty entity element;
            // otherwise the gateway starts with no pairs and the count check fails.
            xml = new String(in.readAllBytes()).replace("<entity type=\"PGPKeyPairs\" id=\"23\"/>", "<entity type=\"PGPKeyPairs\" id=\"23\">" + pairs + "</entity>");
        }
        Service.start(Files.writeString(dir.resolve("gateway.xml"), xml).toFile());
    }

    /**
     * Values go in as given, without XML escaping, so alias must not contain markup characters.
     */
    static String pair(int id, String alias, String privateKey) {
        return "<entity type=\"PGPKeyPair\" id=\"" + id + "\"><field name=\"alias\"><value>" + alias + "</value></field>"
            + f("publicKey", publicRing) + privateKey + "</entity>";
    }

    static String f(String name, byte[] value) {
        return "<field name=\"" + name + "\"><value>" + Base64.getEncoder().encodeToString(value) + "</value></field>";
    }

    /** findSecretKey asks for provider "BC", which the gateway's start installs. */
    @Test
    void messageEncryptedToAConfiguredPairDecrypts() throws Exception {
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        PGPEncryptedDataGenerator gen = new PGPEncryptedDataGenerator(new JcePGPDataEncryptorBuilder(PGPEncryptedData.AES_256));
        gen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(publicKey));
        // The 4096-byte buffer makes the encrypted stream write partial packets. The literal
        // packet is declared 5 bytes long, the length of "hello". Resources close in reverse
        // order, the literal stream first, which completes the packets.
        try (OutputStream out = gen.open(encrypted, new byte[4096]);
             OutputStream literal = new PGPLiteralDataGenerator().open(out, PGPLiteralData.BINARY, "m", 5, new Date())) {
            literal.write("hello".getBytes());
        }
        PGPKeyPairs pgp = PGPKeyPairs.getInstance();
        // readPrivateKey turns the stored encoded ring into a collection; findSecretKey then picks
        // the key by ID and unlocks it with PASS.
        PGPPrivateKey key = pgp.findSecretKey(pgp.readPrivateKey(pgp.getKeyPairFromAlias("alice").getPrivateKeyEncoded()), keyId, PASS);
        PGPEncryptedDataList list = (PGPEncryptedDataList) new JcaPGPObjectFactory(encrypted.toByteArray()).nextObject();
        // Only one recipient was added, so index 0 is the packet for this key.
        InputStream clear = ((PGPPublicKeyEncryptedData) list.get(0)).getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder().build(key));
        // No compression packet was written, so the decrypted stream starts with the literal data.
        assertEquals("hello", new String(((PGPLiteralData) new JcaPGPObjectFactory(clear).nextObject()).getInputStream().readAllBytes()));
    }

    @Test
    void wrongPassphraseUnknownKeyAndPublicOnlyPairs() throws Exception {
        PGPKeyPairs pgp = PGPKeyPairs.getInstance();
        assertEquals(2, pgp.getKeyPairs().size());
        assertFalse(pgp.getKeyPairFromAlias("alice-public").hasPrivateKey());
        assertNull(pgp.getKeyPairFromAlias("bob"));
        PGPSecretKeyRingCollection ring = pgp.readPrivateKey(pgp.getKeyPairFromAlias("alice").getPrivateKeyEncoded());
        // An unknown key ID gives null, not an exception.
        assertNull(pgp.findSecretKey(ring, keyId + 1, PASS));
        assertThrows(PGPException.class, () -> pgp.findSecretKey(ring, keyId, "wrong".toCharArray()));
        assertThrows(Exception.class, () -> pgp.readPrivateKey(publicRing), "a public key ring is no private key");
    }
}
