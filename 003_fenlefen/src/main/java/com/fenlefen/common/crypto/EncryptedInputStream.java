package com.fenlefen.common.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class EncryptedInputStream extends FilterInputStream {

	/**
	 * Creates a filtered input stream from another input stream. The input will be decrypted using specified
	 * password. This stream works hand in hand with EncryptedOutputStream which generates the salt, it will
	 * be extracted and used to read incoming data.
	 * 
	 * @param is the input stream to read (and decrypt) data from
	 * @param password will be used to decrypt the data stream
	 * @throws GeneralSecurityException when error is encountered during decryption
	 * @throws IOException when error is encountered during reading or decrypting data
	 */
	public EncryptedInputStream (InputStream is, String password) throws GeneralSecurityException, IOException {
		super (is);
		// The factory is given the raw stream so it can read the salt from its head. The cipher
		// stream must wrap in only afterwards, or the salt would be decrypted as data.
		StreamCipherFactory enc = new StreamCipherFactory (password, in);
		Cipher c = enc.getCipher();
		in = new CipherInputStream (in, c);
	}
}
