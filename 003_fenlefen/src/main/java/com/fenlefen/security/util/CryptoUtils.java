/*
 * Wraps one X.509 certificate, and optionally its private key from a PKCS#12 blob, and exposes
 * them as objects, RSA parts or Base64 text. Instance getters read the cert and key fields set by
 * loadX509 or loadAndDecryptPKCS12, and several of them return null when no certificate was
 * loaded. Static helpers hash data and encode it as hex or Base64, decrypt to UTF-8 text, and make
 * random nonces. The nonces come from a pool of SHA1PRNG generators whose size is set by the
 * V_SECURERANDOM_CACHESIZE environment variable.
 */
package com.fenlefen.security.util;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.system.Base64DecodingInputStream;
import com.fenlefen.system.Cache;
import com.fenlefen.system.PoolCache;
import com.fenlefen.system.ThreadLocalCache;
import com.fenlefen.system.Util;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;

public class CryptoUtils {
  private KeyStore store = null;

  private X509Certificate cert = null;

  private Key key = null;

  static int rngPoolSize;

  /**
   * Holds the generators that createNonce borrows with hold and gives back with release.
   */
  private static Cache<SecureRandom> rngPool;

  static {
    String str = System.getenv("V_SECURERANDOM_CACHESIZE");
    // Without the variable the size is 4; a non-numeric value makes parseInt throw during class
    // initialisation.
    int rngPoolSize = (str != null) ? Integer.parseInt(str) : 4;
    // A cache size of 0 gives each thread its own generator instead of a shared pool.
    rngPool = (rngPoolSize == 0) ? (Cache)(Object)new ThreadLocalCache<SecureRandom>() {
        public SecureRandom factory() {
          try {
            return SecureRandom.getInstance("SHA1PRNG");
          } catch (NoSuchAlgorithmException nsa) {
            throw new RuntimeException("No secure random number generator available", nsa);
          }
        }
      } : (Cache)(Object)new PoolCache<SecureRandom>(rngPoolSize) {
        public SecureRandom factory() {
          try {
            return SecureRandom.getInstance("SHA1PRNG");
          } catch (NoSuchAlgorithmException nsa) {
            throw new RuntimeException("No secure random number generator available", nsa);
          }
        }
      };
  }

  public CryptoUtils(X509Certificate cert) throws FenlefenException {
    loadX509(cert);
  }

  public CryptoUtils(byte[] p12, String pw) throws FenlefenException {
    loadAndDecryptPKCS12(p12, pw);
  }

  public void loadX509(X509Certificate cert) throws FenlefenException {
    if (cert == null)
      throw new FenlefenException("Initialised with 'null' certificate");
    this.cert = cert;
  }

  /**
   * Replaces store, cert and key. When the store has several aliases, the cert and key of the last
   * alias enumerated are kept, and one password unlocks both the store and each key. Any failure,
   * including a null p12 or a wrong password, is rethrown as FenlefenException carrying only the
   * message.
   */
  public void loadAndDecryptPKCS12(byte[] p12, String pw) throws FenlefenException {
    if (pw == null)
      throw new FenlefenException("No password for p12");
    try {
      char[] pass = pw.toCharArray();
      ByteArrayInputStream pkcs12 = new ByteArrayInputStream(p12);
      this.store = KeyStore.getInstance("PKCS12");
      this.store.load(pkcs12, pass);
      for (Enumeration<String> aliases = this.store.aliases(); aliases.hasMoreElements(); ) {
        String alias = aliases.nextElement();
        this.cert = (X509Certificate)this.store.getCertificate(alias);
        this.key = this.store.getKey(alias, pass);
      } 
    } catch (Exception e) {
      throw new FenlefenException("Could not decrypt P12: " + e.getMessage());
    } 
  }

  public String getRSAModulus() {
    BigInteger bigInt = getRSAPublicKey().getModulus();
    // BigInteger.toByteArray gives two's-complement bytes, so a 2048-bit modulus with its top bit
    // set becomes 257 bytes, with a leading zero, before encoding.
    return base64Encode(bigInt.toByteArray());
  }

  public String getRSAExponent() {
    BigInteger bigInt = getRSAPublicKey().getPublicExponent();
    // The common exponent 65537 becomes the three bytes 01 00 01 before encoding.
    return base64Encode(bigInt.toByteArray());
  }

  public String getCertAsString() throws FenlefenException {
    return getCertAsString(false);
  }

  public String getCertAsString(boolean keepCR) throws FenlefenException {
    return base64Encode(getCertByteArray(), keepCR);
  }

  /**
   * Returns the DER encoding of the loaded certificate, or null when none is loaded.
   */
  public byte[] getCertByteArray() throws FenlefenException {
    if (this.cert == null)
      return null; 
    try {
      return this.cert.getEncoded();
    } catch (CertificateException e) {
      throw new FenlefenException(e);
    } 
  }

  public RSAPublicKey getRSAPublicKey() {
    return (RSAPublicKey)getPublicKey();
  }

  public PublicKey getPublicKey() {
    if (this.cert == null)
      return null; 
    return this.cert.getPublicKey();
  }

  public String getIssuerDN() {
    if (this.cert == null)
      return null; 
    Principal iDN = this.cert.getIssuerDN();
    return iDN.getName();
  }

  public String getSubjectDN() {
    if (this.cert == null)
      return null; 
    Principal s = this.cert.getSubjectDN();
    return s.getName();
  }

  public X509Certificate getCertificate() {
    return this.cert;
  }

  /**
   * The cast yields null when no key was loaded, as after loadX509.
   */
  public PrivateKey getPrivateKey() {
    return (PrivateKey)this.key;
  }

  public RSAPrivateKey getRSAPrivateKey() {
    return (RSAPrivateKey)this.getPrivateKey();
  }

  public static String toHex(byte hash[]) {
    StringBuffer buf = new StringBuffer(hash.length * 2);
    for (int i = 0; i < hash.length; i++) {
      // Masking turns the signed byte into 0..255, so byte -1 becomes 255 and prints as ff, not as
      // a negative number.
      int intVal = hash[i] & 0xFF;
      // Pads values below 16 so each byte takes two characters: 10 prints as 0a.
      if (intVal < 16)
        buf.append("0");
      buf.append(Integer.toHexString(intVal));
    }
    return buf.toString();
  }

  public static String createSHA1Hash(String hashString) throws FenlefenException {
    try {
      MessageDigest sha1 = MessageDigest.getInstance("SHA1");
      // getBytes uses the platform default charset, so non-ASCII input can hash differently under
      // other JVM settings.
      sha1.update(hashString.getBytes());
      byte[] digest = sha1.digest();
      return Encoder.encode(digest);
    } catch (NoSuchAlgorithmException e) {
      throw new FenlefenException(e.getMessage());
    } 
  }

  public static String base64Encode(byte[] data) {
    return base64Encode(data, false);
  }

  public static String base64Encode(byte[] data, boolean keepCR) {
    // True uses Encoder.encode; false uses encodeNoLineBreaks, which the one-argument overload and
    // getCertAsString() choose.
    if (keepCR) {
      String enc = Encoder.encode(data);
      return enc;
    } 
    return Encoder.encodeNoLineBreaks(data);
  }

  public static String getEncodedSHA(String data) throws FenlefenException {
    return getEncodedSHA(data.getBytes());
  }

  public static String getEncodedSHA(byte[] data) throws FenlefenException {
    try {
      // Empty input is rejected before hashing, while a null array fails here with
      // NullPointerException.
      if (data.length < 1)
        throw new FenlefenException("No data supplied for hashing"); 
      MessageDigest sha = MessageDigest.getInstance("SHA");
      sha.update(data);
      return base64Encode(sha.digest());
    } catch (NoSuchAlgorithmException e) {
      throw new FenlefenException("JVM does not have support for DES encoding. Check your configuration.", e);
    } 
  }

  /**
   * Fills a new array of the given length from a pooled generator; length 0 gives an empty array
   * without error.
   */
  public static byte[] createNonce(int length) {
    if (length < 0)
      throw new IllegalArgumentException("length < 0"); 
    byte[] nonce = new byte[length];
    SecureRandom sr = (SecureRandom)rngPool.hold();
    try {
      sr.nextBytes(nonce);
      return nonce;
    } finally {
      // Running in finally returns the generator to the pool even when nextBytes throws.
      rngPool.release(sr);
    } 
  }

  public static X509Certificate getCertFromBase64(String encoded, CertificateFactory factory) throws CertificateException {
    // The Base64 text is decoded as a stream straight into the factory, which reads one
    // certificate from it.
    return (X509Certificate)factory.generateCertificate(new Base64DecodingInputStream(encoded));
  }

  public static String decryptAsString(PasswordCipher cipher, byte[] encrypted) throws GeneralSecurityException, UnsupportedEncodingException {
    byte[] decrypted = cipher.decrypt(encrypted);
    // The whole decrypted array is read as UTF-8, so the bytes 0x68 0x69 give "hi".
    return Util.makeString(ByteBuffer.wrap(decrypted), 0, decrypted.length, StandardCharsets.UTF_8.name());
  }
}
