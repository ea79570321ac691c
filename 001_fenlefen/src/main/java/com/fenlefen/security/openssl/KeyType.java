package com.fenlefen.security.openssl;

/**
 * Encodings of a private key that {@link PrivateKey#create(byte[], KeyType)} reads.
 */
public enum KeyType {
	/** DER-encoded PKCS#8 PrivateKeyInfo */
	PKCS8
}
