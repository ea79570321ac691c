package com.fenlefen.kps;

import java.security.GeneralSecurityException;

/** Encrypts and decrypts property values as text. */
public interface Encoder {

	String encode(String data) throws GeneralSecurityException;

	String decode(String data) throws GeneralSecurityException;

	/**
	 * Returns the decrypted value as raw bytes rather than text.
	 */
	byte[] decodeAsBytes(String data) throws GeneralSecurityException;
}
