package com.fenlefen.jose.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Signs with RSASSA-PKCS1-v1_5 SHA-256 (JWS "RS256") under an RSA private key.
 */
public class RsaSHA256Signer implements Signer {

	private final Signature signature;

	/**
	 * @param key the RSA private key
	 * @throws InvalidKeyException if the key is not an RSA private key
	 * @throws NoSuchAlgorithmException if no provider offers SHA256withRSA
	 */
	public RsaSHA256Signer(PrivateKey key) throws InvalidKeyException, NoSuchAlgorithmException {
		// SHA256withRSA is the JCA name for RSASSA-PKCS1-v1_5 with SHA-256.
		signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
	}

	@Override
	public byte[] sign(byte[] data) throws SignatureException {
		signature.update(data);
		// sign resets the Signature for the next input; update and sign from two threads must not
		// interleave.
		return signature.sign();
	}
}
