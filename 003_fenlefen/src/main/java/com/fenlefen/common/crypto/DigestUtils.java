/*
 * Creates and checks password digests in three forms chosen by Digest.Type: salted PBKDF2 strings,
 * LDAP-style {ALG}base64 hashes, and plaintext. A salted digest is written as $version$salt$hash,
 * where the base64 version block packs the iteration count, the key length in bits and an
 * algorithm byte, so verification reads these back instead of assuming the current constants.
 * Digests holding only salt and hash are treated as the legacy format with 1024 iterations and the
 * non-SHA-256 PBKDF2 call. verifyPassword logs any error and returns false rather than throwing.
 */
package com.fenlefen.common.crypto;

import com.fenlefen.jce.JCEProvider;
import com.fenlefen.system.Base64DecodingInputStream;
import com.fenlefen.system.Base64EncodingOutputStream;
import com.fenlefen.system.Util;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKey;

public abstract class DigestUtils {

	  private static final int SALT_BYTES = 16;
	  /**
	   * Iteration count written into new salted digests; verification uses the count stored in
	   * each digest instead.
	   */
	  private static final int ITERATIONS = 102400;
	  /**
	   * Iteration count assumed for legacy digests, which carry no version block.
	   */
	  private static final int ITERATIONS_LEGACY = 1024;
	  private static final int KEYLENGTH_BITS = 256;
	  private static final String SR_ALGORITHM = "SHA1PRNG";

	  /**
	   * Algorithm byte stored in the version block; any value other than ALG_LEGACY_VER selects
	   * the SHA-256 PBKDF2 derivation.
	   */
	  private static final byte ALG_VER = 2;
	  private static final byte ALG_LEGACY_VER = 1;

	  /**
	   * Uses the SALTED form by default.
	   */
	  public static Digest getPasswordHash(char[] password) throws GeneralSecurityException {
	    return getPasswordHash(password, Digest.Type.SALTED);
	  }

	  /**
	   * A null type throws NullPointerException at the switch; for LDAP the result is null when
	   * encodeLDAPPassword fails.
	   */
	  public static Digest getPasswordHash(char[] password, Digest.Type type) throws GeneralSecurityException {
	    Digest digest = null;

	    switch(type) {
	      case SALTED:
	        // Each salted hash gets a fresh random 16-byte salt, so hashing the same password
	        // twice yields different digests.
	        digest = getPasswordDigest(password, getSalt());
	        break;

	      case LDAP:
	        digest = encodeLDAPPassword("SHA", password);
	        break;

	      case PLAINTEXT:
	        // Stores the password itself; the Digest constructor copies the array.
	        digest = new Digest(password, type);
	        break;
	    }

	    return digest;
	  }

	  /**
	   * Any failure, including encoding errors, is rethrown wrapped in GeneralSecurityException.
	   */
	  public static Digest getPasswordDigest(char[] password, byte[] salt) throws GeneralSecurityException {
	    Digest dig = null;
	    try {
	      StringBuilder b = new StringBuilder();

	      // The leading $ makes a split on $ yield an empty first element, so a new digest splits
	      // into four parts and a legacy one into three.
	      b.append("$");
	      // Nine bytes: a big-endian 32-bit iteration count, a big-endian 32-bit key length, then
	      // the algorithm byte; 102400 iterations give 0x00 0x01 0x90 0x00 and 256 bits give 0x00
	      // 0x00 0x01 0x00.
	      byte[] version = new byte[9];
	      // iterations
	      version[0] = (byte)((ITERATIONS >>> 24) & 0xFF);
	      version[1] = (byte)((ITERATIONS >>> 16) & 0xFF);
	      version[2] = (byte)((ITERATIONS >>> 8) & 0xFF);
	      version[3] = (byte)(ITERATIONS & 0xFF);
	      // keylength
	      version[4] = (byte)((KEYLENGTH_BITS >>> 24) & 0xFF);
	      version[5] = (byte)((KEYLENGTH_BITS >>> 16) & 0xFF);
	      version[6] = (byte)((KEYLENGTH_BITS >>> 8) & 0xFF);
	      version[7] = (byte)(KEYLENGTH_BITS & 0xFF);
	      // algorithm
	      version[8] = ALG_VER;

	      b.append(getBase64String(version));
	      b.append("$");
	      b.append(getBase64String(salt));
	      b.append("$");
	      // The hash uses this same salt with ITERATIONS, KEYLENGTH_BITS and ALG_VER, matching the
	      // version block written above.
	      b.append(getBase64String(getPasswordHash(password, salt)));

	      dig = new Digest(b.toString().toCharArray(), Digest.Type.SALTED);
	    }
	    catch(Exception e) {
	      throw new GeneralSecurityException(e);
	    }

	    return dig;
	  }

	  /**
	   * A null digest yields false, and any exception during verification, such as a malformed
	   * digest or an unknown algorithm, is logged and also yields false.
	   */
	  public static boolean verifyPassword(char[] plaintext, Digest digest) {
	    boolean verified = false;
	    if(digest != null) {
	      try {
	        // A null type makes this switch throw, which the catch turns into false.
	        switch (digest.getType()) {
	          case SALTED:
	            verified = verifySaltedPassword(plaintext, digest.getValue());
	            break;

	          case LDAP:
	            verified = verifyLdapPassword(plaintext, digest.getValue());
	            break;

	          case PLAINTEXT:
	            verified = verifyPlaintextPassword(plaintext, digest.getValue());
	            break;
	        }
	      }
	      catch(Exception e) {
	        Trace.error(e);
	      }
	    }
	    return verified;
	  }

	  private static boolean verifySaltedPassword(char[] plaintext, char[] digest) throws IOException, GeneralSecurityException
	  {
	    // Because of the leading $, the first element is empty: three parts mean $salt$hash
	    // (legacy) and four mean $version$salt$hash.
	    String[] split = String.valueOf(digest).split("\\$");
	    if (split.length == 3) { // legacy in case this is an old pass
	    	return verifySaltedPasswordLegacy(plaintext, digest);
	    }
	    else {
	      if (split.length != 4) {
	        throw new GeneralSecurityException("unsupported password digest");
	      }
	      
	      String version = split[1];
	      String salt = split[2];
	      String storedPwd = split[3];
	      
	      byte[] versionBytes = getBytesFromBase64(version);
	      // Only a nine-byte block can be unpacked into the two ints and the algorithm byte below.
	      if (versionBytes.length != 9) {
	    	  throw new GeneralSecurityException("unsupported password digest");
	      }

	      byte[] storedBytes = getBytesFromBase64(storedPwd);

	      // Reassembles the big-endian count written by getPasswordDigest; masking with 0xFF stops
	      // sign extension, since byte 0x90 would otherwise widen to a negative int.
	      int iterations = ((versionBytes[0] & 0xFF) << 24) |
	                       ((versionBytes[1] & 0xFF) << 16) |
	                       ((versionBytes[2] & 0xFF) << 8) |
	                       (versionBytes[3] & 0xFF);
	      int keylength = ((versionBytes[4] & 0xFF) << 24) |
	                      ((versionBytes[5] & 0xFF) << 16) |
	                      ((versionBytes[6] & 0xFF) << 8) |
	                      (versionBytes[7] & 0xFF);

	      byte alg = versionBytes[8];

	      // Recomputes with the digest's own parameters, so digests made with other iteration
	      // counts or key lengths still verify.
	      byte[] providedBytes = getPasswordHash(plaintext, getBytesFromBase64(salt), iterations, keylength, alg);

	      // Arrays.equals also returns false when the lengths differ, as with a key-length
	      // mismatch.
	      return Arrays.equals(providedBytes, storedBytes);
	    }
	  }

	  private static boolean verifySaltedPasswordLegacy(char[] plaintext, char[] digest) throws IOException, GeneralSecurityException
	  {
	    String[] split = String.valueOf(digest).split("\\$");
	    // Index 0 is the empty string before the leading $.
	    String salt = split[1];
	    String storedPwd = split[2];

	    byte[] storedBytes = getBytesFromBase64(storedPwd);

	    // Legacy digests always use the fixed legacy count, the current key length and the legacy
	    // algorithm byte.
	    byte[] providedBytes = getPasswordHash(plaintext, getBytesFromBase64(salt), ITERATIONS_LEGACY, KEYLENGTH_BITS, ALG_LEGACY_VER);

	    return Arrays.equals(providedBytes, storedBytes);
	  }

	  private static boolean verifyLdapPassword(char[] plaintext, char[] digestVal) throws NoSuchAlgorithmException, IOException 
	  {
	    String digest = String.valueOf(digestVal);
	    boolean verified = false;
	    // A digest not starting with { is left unverified; a { with no } makes indexOf return -1
	    // and substring throw, which verifyPassword turns into false.
	    if(digest.startsWith("{")) {
	      int endBrack = digest.indexOf('}');
	      // The text between the braces names the MessageDigest algorithm, for example SHA for
	      // digests made by encodeLDAPPassword.
	      String algo = digest.substring(1, endBrack);
	      try(Base64DecodingInputStream b64 = new Base64DecodingInputStream(digest.substring(endBrack + 1,digest.length()))) 
	      {
	    		  try(ByteArrayOutputStream bos = new ByteArrayOutputStream()) 
	    		  {
	    		      Util.relay(b64,bos);
	    		      byte[] storedBytes = bos.toByteArray();
	    		      MessageDigest pwdDigest = MessageDigest.getInstance(algo);
	    		      // Uses the same ISO-8859-1 conversion as encodeLDAPPassword, so both sides
	    		      // hash identical bytes.
	    		      pwdDigest.update(Util.toBytes(plaintext, StandardCharsets.ISO_8859_1));
	    		      byte[] providedBytes = pwdDigest.digest();
	    		      verified = Arrays.equals(providedBytes, storedBytes);
	    		  }
	      }
	    }
	    
	    return verified;
	  }

	  private static boolean verifyPlaintextPassword(char[] plaintext, char[] digest) {
	    // Both arrays must have the same length and the same chars.
	    return Arrays.equals(plaintext, digest);
	  }

	  private static byte[] getPasswordHash(char[] password, byte[] salt) throws GeneralSecurityException {
      return getPasswordHash(password, salt, ITERATIONS, KEYLENGTH_BITS, ALG_VER);
	  }

	  private static byte[] getPasswordHash(char[] password, byte[] salt, int iterations, int keylength, byte algver) throws GeneralSecurityException {
	    try {
	      // The key's encoded bytes are the stored hash, so the derivation chosen here must match
	      // the one used when the digest was created.
	      SecretKey sk = (algver == ALG_LEGACY_VER) ?
	       JCEProvider.generatePBKDF2Key(password, salt, iterations, keylength) :
	        JCEProvider.generatePBKDF2KeySHA256(password, salt, iterations, keylength);
	      return sk.getEncoded();
	    }
	    catch(Exception e) {
	      throw new GeneralSecurityException(e);
	    }
	  }

	  /**
	   * Draws 16 bytes from a SHA1PRNG SecureRandom; getInstance throws NoSuchAlgorithmException
	   * if no provider offers it.
	   */
	  private static byte[] getSalt() throws NoSuchAlgorithmException {
	    // required salt
	    SecureRandom sr = SecureRandom.getInstance(SR_ALGORITHM);
	    byte[] salt = new byte[SALT_BYTES];
	    sr.nextBytes(salt);

	    return salt;
	  }

	  /**
	   * Builds {ALG} followed by the base64 of the password's digest; any failure returns null,
	   * which getPasswordHash passes on to its caller.
	   */
	  private static Digest encodeLDAPPassword(String digestAlgo, char[] password) {
	    try {

	      MessageDigest digest = MessageDigest.getInstance(digestAlgo);
	      digest.update(Util.toBytes(password, StandardCharsets.ISO_8859_1));

	      try(ByteArrayInputStream rawBytes = new ByteArrayInputStream(digest.digest()))
	      {
	    	    StringBuilder b = new StringBuilder();
    	    	b.append("{");
    	    	b.append(digestAlgo);
    	    	b.append("}");
	          try(ByteArrayOutputStream encoded = new ByteArrayOutputStream()) 
	    	  {
	    		  try(Base64EncodingOutputStream b64 = new Base64EncodingOutputStream(encoded)) 
	               {
	                   Util.relay(rawBytes,b64);
	               }
	    	        // b64 is closed before encoded is read, so whatever it writes on close is
	    	        // included.
	    	        b.append(new String(encoded.toByteArray()));
	               return new Digest(b.toString().toCharArray(), Digest.Type.LDAP);
	          }
	      }
	    } 
	    catch(Exception ex) {
	      return null;
	    }

	  }

	  /**
	   * Encodes through a stream into a byte buffer and converts it with the platform default
	   * charset; getBytesFromBase64 reverses this.
	   */
	  private static String getBase64String(byte[] bytes) throws IOException {
	    String op = null;
	    
	    try(ByteArrayInputStream bis = new ByteArrayInputStream(bytes))
	    {
	    	 try(ByteArrayOutputStream encoded = new ByteArrayOutputStream())
	    	 {
	    		 try(Base64EncodingOutputStream b64 = new Base64EncodingOutputStream(encoded, 64, 512, 1))
	    		 {
	    			 Util.relay(bis,b64);
	    		 }
	    		 
    			 // Read only after b64 is closed, so its final output is already in the buffer.
    			 op = new String(encoded.toByteArray());
	    	 }
	    }

	    return op;
	  }

	  /**
	   * The decoded length follows from the text, which is what lets verifySaltedPassword reject a
	   * version block that is not nine bytes.
	   */
	  private static byte[] getBytesFromBase64(String b64) throws IOException {
	    byte[] op = null;

	    try(Base64DecodingInputStream b64is = new Base64DecodingInputStream(b64))
	    {
	    	try(ByteArrayOutputStream bos = new ByteArrayOutputStream())
	    	{
	    		Util.relay(b64is, bos);
	    		op = bos.toByteArray();
	    	}
	   }

	    return op;
	  }
}
