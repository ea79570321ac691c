/*
 * Exercises the password digests of DigestUtils, the encrypted export streams and CryptoUtils.
 * Hashes are checked for verification, differing outputs for the same password, an older salted
 * PBKDF2 format, the LDAP and plaintext types, and a one-line textual shape. The stream test
 * writes through EncryptedOutputStream and reads back through EncryptedInputStream, once in full
 * and once in pieces of at most three bytes. The CryptoUtils test builds a PKCS12 store with the
 * JDK's keytool and reads its key and subject.
 */
package com.fenlefen.common.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.math.BigInteger;
import java.nio.file.*;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.security.util.CryptoUtils;

/** H12: password hashes, encrypted export streams, CryptoUtils. */
class CryptoTest {

    @Test
    void passwordHashVerifiesAndExportStreamRoundTrips() throws Exception {
        // The hash uses the default type; a password differing only in the case of its last letter
        // must not verify.
        Digest hash = DigestUtils.getPasswordHash("changeme".toCharArray());
        assertTrue(DigestUtils.verifyPassword("changeme".toCharArray(), hash));
        assertFalse(DigestUtils.verifyPassword("changemE".toCharArray(), hash));

        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // The stream is closed before sink is read, so everything written has reached it by then.
        try (OutputStream out = new EncryptedOutputStream(sink, "export-pass")) {
            out.write("{\"applications\":[]}".getBytes());
        }
        // The plain text must not appear anywhere in the encrypted bytes.
        assertFalse(sink.toString().contains("applications"));
        try (InputStream in = new EncryptedInputStream(new ByteArrayInputStream(sink.toByteArray()), "export-pass")) {
            assertEquals("{\"applications\":[]}", new String(in.readAllBytes()));
        }
        // Each read is capped at 3 bytes, so EncryptedInputStream must cope with short reads.
        InputStream upload = new FilterInputStream(new ByteArrayInputStream(sink.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 3)); // an upload that arrives in small pieces
            }
        };
        try (InputStream in = new EncryptedInputStream(upload, "export-pass")) {
            assertEquals("{\"applications\":[]}", new String(in.readAllBytes()));
        }
    }

    @Test
    void digestKindsAndSalts() throws Exception {
        char[] pw = "secret".toCharArray();
        // Two hashes of the same password must differ, so hashing is not deterministic.
        assertNotEquals(new String(DigestUtils.getPasswordHash(pw).getValue()), new String(DigestUtils.getPasswordHash(pw).getValue()));
        byte[] salt = "0123456789abcdef".getBytes();
        // Builds a digest in the older format: PBKDF2 with HMAC-SHA1, 1024 iterations, a 256-bit
        // key and a fixed salt, written as $salt$key in Base64.
        byte[] legacy = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(pw, salt, 1024, 256)).getEncoded();
        String old = "$" + Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(legacy);
        // A SALTED digest holding that two-part string must still verify.
        assertTrue(DigestUtils.verifyPassword(pw, new Digest(old.toCharArray(), Digest.Type.SALTED)), "legacy PBKDF2-SHA1 digest");
        // A string with too many $-separated parts gives false rather than an exception.
        assertFalse(DigestUtils.verifyPassword(pw, new Digest("$a$b$c$d$e".toCharArray(), Digest.Type.SALTED)));
        Digest ldap = DigestUtils.getPasswordHash(pw, Digest.Type.LDAP);
        assertTrue(DigestUtils.verifyPassword(pw, ldap));
        assertFalse(DigestUtils.verifyPassword("other".toCharArray(), ldap));
        // PLAINTEXT digests verify as well.
        assertTrue(DigestUtils.verifyPassword(pw, DigestUtils.getPasswordHash(pw, Digest.Type.PLAINTEXT)));
    }

    @Test
    void digestsAreOneLine() throws Exception {
        // The LDAP type gives a fixed value for a fixed password, so it can be compared exactly.
        assertEquals("{SHA}5en6G6MezRroT3XKqkdPOmY/BfQ=", new String(DigestUtils.getPasswordHash("secret".toCharArray(), Digest.Type.LDAP).getValue()));
        // The default hash is a single line of three $-led parts: a fixed prefix, then 24 and 44
        // characters; \w also admits letters, digits and underscore.
        assertTrue(new String(DigestUtils.getPasswordHash("secret".toCharArray()).getValue()).matches("\\$AAGQAAAAAQAC\\$[\\w+/=]{24}\\$[\\w+/=]{44}"));
    }

    @Test
    void cryptoUtilsReadsPkcs12AndChecksItsInput(@TempDir Path dir) throws Exception {
        // keytool from the running JDK writes a PKCS12 store with one RSA key pair and subject
        // CN=gateway; an exit status of 0 confirms that it succeeded.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
            dir + "/gw.p12", "-storetype", "PKCS12", "-storepass", "p12pass", "-keyalg", "RSA", "-dname", "CN=gateway").start();
        assertEquals(0, keytool.waitFor());
        byte[] p12 = Files.readAllBytes(dir.resolve("gw.p12"));

        CryptoUtils cu = new CryptoUtils(p12, "p12pass");
        assertEquals("CN=gateway", cu.getSubjectDN());
        BigInteger modulus = ((RSAPrivateKey) cu.getPrivateKey()).getModulus();
        // Decoded from Base64 and read as a signed big-endian number by BigInteger, getRSAModulus
        // must equal the modulus of the private key.
        assertEquals(modulus, new BigInteger(Base64.getDecoder().decode(cu.getRSAModulus())));
        // A wrong store password and a null one both surface as FenlefenException.
        assertThrows(FenlefenException.class, () -> new CryptoUtils(p12, "wrong"));
        assertThrows(FenlefenException.class, () -> new CryptoUtils(p12, null));
    }
}
