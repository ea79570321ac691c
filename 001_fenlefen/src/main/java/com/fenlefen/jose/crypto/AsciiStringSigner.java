package com.fenlefen.jose.crypto;

import java.security.SignatureException;

/**
 * Signs the ASCII bytes of a JWS signing input (encoded header "." encoded claim)
 * with the signer it wraps.
 */
public class AsciiStringSigner {

	private final Signer signer;

	public AsciiStringSigner(Signer signer) {
		this.signer = signer;
	}

	/**
	 * @param data the ASCII bytes to sign
	 * @return the signature bytes
	 * @throws SignatureException if the data cannot be signed
	 */
	public byte[] sign(byte[] data) throws SignatureException {
		// Passes the bytes on unchanged; the caller turns the signing input into ASCII bytes
		// first.
		return signer.sign(data);
	}
}
