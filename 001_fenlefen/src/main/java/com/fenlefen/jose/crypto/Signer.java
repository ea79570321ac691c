package com.fenlefen.jose.crypto;

import java.security.SignatureException;

/**
 * Signs bytes with a key it holds.
 */
public interface Signer {

	/**
	 * @param data the bytes to sign
	 * @return the signature bytes
	 * @throws SignatureException if the data cannot be signed
	 */
	byte[] sign(byte[] data) throws SignatureException;
}
