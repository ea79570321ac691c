package com.fenlefen.security.ssl;

import com.fenlefen.security.MapBackedX509KeyManager;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The identities (certificate chain and private key, by alias) that a TLS end
 * presents, held in a key manager.
 */
public class SSLContext {
	private final MapBackedX509KeyManager keyManager = new MapBackedX509KeyManager();

	/**
	 * Sets the identity of an alias.
	 *
	 * @param chain the certificate's issuers chain starting with the certificate, or null
	 *              for the certificate alone
	 */
	public void setId(X509Certificate certificate, PrivateKey privateKey, String alias, X509Certificate[] chain) {
		// When a chain is given, the certificate argument is not used, so the chain must itself
		// begin with the certificate.
		keyManager.put(alias, chain != null ? new MapBackedX509KeyManager.Entry(chain, privateKey)
				: new MapBackedX509KeyManager.Entry(certificate, privateKey));
	}
}
