package com.fenlefen.common.crypto;

import com.fenlefen.jce.JCEProvider;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Builds a password-based Triple DES cipher. In encrypt mode a random 8-byte salt is made, and the
 * caller must keep it via getSalt(). The loading constructor reads exactly SALT_LENGTH bytes from
 * the current stream position.
 */
public class StreamCipherFactory {
	
	private static final String CIPHER = "PbeWithSHAAnd3_KeyTripleDES_CBC";
	private static final String SECRET_KEY_FACTORY = "PKCS#12";
	private static final int SALT_LENGTH = 8;
	private static final int ITERATIONS = 1000;

	private byte[] salt;
	private Cipher cipher;

	/**
	 * Constructor for generating a new cipher 
	 * @param password Used to generate the secret key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public StreamCipherFactory(String password) throws IOException, GeneralSecurityException {
	  this(password, null);
	}

	/**
	 * Constructor for loading a cipher from a stream
	 * @param password Used to generate the secret key
	 * @param bis Source of salt
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public StreamCipherFactory(String password, InputStream bis) throws IOException, GeneralSecurityException {
    JCEProvider.initialize();
		
		salt = new byte[SALT_LENGTH];
    int cipherMode;
    
    if (bis != null) {
      //2->runs in decrypt mode
      new DataInputStream(bis).readFully(salt);
      // 2 and 1 are the values of Cipher.DECRYPT_MODE and Cipher.ENCRYPT_MODE.
      cipherMode = 2;
    } else {
      //1->runs in encrypt mode
      SecureRandom random = new SecureRandom();
      random.nextBytes(salt);
      cipherMode = 1;
    }

		SecretKey pbeKey;
		PBEParameterSpec pbeParamSpec;
    PBEKeySpec pbeKeySpec;
		
		// A null password throws NullPointerException here.
		pbeKeySpec = new PBEKeySpec(password.toCharArray());
		// Both sides must use the same salt and ITERATIONS, or the derived key differs and
		// decryption fails.
		pbeParamSpec = new PBEParameterSpec(salt, ITERATIONS);
		SecretKeyFactory keyFac = SecretKeyFactory.getInstance(SECRET_KEY_FACTORY);
		pbeKey = keyFac.generateSecret(pbeKeySpec);
		cipher = Cipher.getInstance(CIPHER);
		cipher.init(cipherMode, pbeKey, pbeParamSpec);
	}

  /** @return the underlying cipher */
	public Cipher getCipher() {
		return cipher;
	}
	
	/** @return the salt */
	public byte[] getSalt() {
		return salt;
	}
}
