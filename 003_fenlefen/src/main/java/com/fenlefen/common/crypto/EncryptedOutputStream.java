package com.fenlefen.common.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class EncryptedOutputStream extends FilterOutputStream {

	/**
	 * Creates a filtered output stream from another output stream. The output will be encrypted using specified
	 * password. Salt (used for key generation) will be written at the beginning of the data stream. This stream
	 * works hand in hand with EncryptedInputStream which will automatically extract the salt and use it to
	 * decrypt data.
	 * 
	 * @param os the output stream of the underlying data stream
	 * @param password used to encrypt data
	 * @throws GeneralSecurityException when error is encountered during encryption
	 * @throws IOException when IO error is encountered during printing salt to the data stream
	 * @see com.fenlefen.common.crypto.EncryptedInputStream
	 */
	public EncryptedOutputStream (OutputStream os, String password) throws GeneralSecurityException, IOException {
		super (os);
		StreamCipherFactory enc = new StreamCipherFactory (password);
		byte[] salt = enc.getSalt();
		Cipher cipher = enc.getCipher();
		
		// The salt goes to the underlying stream unencrypted, before out is replaced.
		// EncryptedInputStream reads it back from the same position, so swapping these two lines
		// breaks decryption.
		out.write (salt);
		// Closing this stream closes the CipherOutputStream, which writes the final cipher block.
		// Without close, the encrypted data is cut short.
		out = new CipherOutputStream (out, cipher);
	}
	
}
