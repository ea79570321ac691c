/*
 * Wraps an optional PasswordCipher. encode encrypts the string's bytes and base64-encodes the
 * result, while decode and decodeAsBytes base64-decode and then decrypt. When the cipher is null,
 * all three return the data unchanged, or as its raw bytes.
 */
package com.fenlefen.kps.impl;

import com.fenlefen.common.base64.Decoder;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.kps.Encoder;

import java.security.GeneralSecurityException;

/**
 * Encrypts data with a password cipher and base64-encodes the result;
 * without a cipher, data passes through unchanged.
 */
public class EncoderImpl implements Encoder {
	
    private final PasswordCipher passwordCipher;

	
	public EncoderImpl(PasswordCipher passwordCipher) {
		this.passwordCipher = passwordCipher;
	}
	
	/**
	 * The passphrase must be non-null, because it is converted to a char array for the cipher.
	 */
	public EncoderImpl(String passphrase) throws GeneralSecurityException {
		passwordCipher = new PasswordCipher(passphrase.toCharArray());
	}
	
	public PasswordCipher getPasswordCipher() {
		return passwordCipher;
	}

	@Override
	public String encode(String data) throws GeneralSecurityException {
		String result;
		if (passwordCipher != null) {
			// getBytes here and new String in decode both use the platform default charset, so a
			// round trip relies on both sides sharing it.
			byte[] encrypted = passwordCipher.encrypt(data.getBytes());
			String encoded = com.fenlefen.common.base64.Encoder.encode(encrypted);
			result = encoded;
		} else {
			result = data;
		}
		return result;
	}

	@Override
	public String decode(String data) throws GeneralSecurityException {
		if (passwordCipher != null) {
			byte[] decoded = Decoder.decode(data);
			byte[] decrypted = passwordCipher.decrypt(decoded);
			return new String(decrypted);
		}
		return data;
	}
	
	@Override
	public byte[] decodeAsBytes(String data) throws GeneralSecurityException {		
		if (passwordCipher != null) {
			byte[] decoded = Decoder.decode(data);
			byte[] decrypted = passwordCipher.decrypt(decoded);	
			return decrypted;
		} else {
			// With no cipher, null data yields null instead of an exception.
			return (data != null) ? data.getBytes() : null;
		}
	}
}
