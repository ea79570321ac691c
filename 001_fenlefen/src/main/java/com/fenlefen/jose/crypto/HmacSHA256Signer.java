package com.fenlefen.jose.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs with HMAC SHA-256 (JWS "HS256") under a shared key.
 */
public class HmacSHA256Signer implements Signer {

	private static final String ALGORITHM = "HmacSHA256";

	private final Mac mac;

	/**
	 * @param keyBytes the shared key
	 * @throws InvalidKeyException if the key is empty or unusable
	 * @throws NoSuchAlgorithmException if no provider offers HMAC SHA-256
	 */
	public HmacSHA256Signer(byte[] keyBytes) throws InvalidKeyException, NoSuchAlgorithmException {
		// Rejected here because SecretKeySpec would throw IllegalArgumentException on an empty key
		// rather than InvalidKeyException.
		if (keyBytes == null || keyBytes.length == 0) {
			throw new InvalidKeyException("no HMAC key");
		}
		mac = Mac.getInstance(ALGORITHM);
		mac.init(new SecretKeySpec(keyBytes, ALGORITHM));
	}

	@Override
	public byte[] sign(byte[] data) {
		// doFinal resets the Mac, so one instance signs many inputs, but calls must not overlap
		// across threads.
		return mac.doFinal(data);
	}
}
