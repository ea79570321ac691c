package com.fenlefen.common.ldap;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Key manager holding the one certificate chain and private key that an LDAP
 * connection presents for SSL client authentication.
 */
class SSLKeyManager implements X509KeyManager {
	private static final String ALIAS = "ldap-client";

	private final X509Certificate[] chain;
	private final PrivateKey key;

	SSLKeyManager(X509Certificate[] chain, PrivateKey key)
	{
		// The chain and key are kept and returned as given, without copying.
		this.chain = chain;
		this.key = key;
	}

	/** Whether the key is of the type asked for, and the chain reaches one of the issuers (if any are named). */
	private boolean matches(String keyType, Principal[] issuers)
	{
		// A null key type matches any key; otherwise it must equal the key's algorithm name,
		// ignoring case.
		if (keyType != null && !keyType.equalsIgnoreCase(key.getAlgorithm()))
			return false;
		// An empty or missing issuer list means any issuer is acceptable.
		if (issuers == null || issuers.length == 0)
			return true;
		for (X509Certificate cert : chain) {
			for (Principal issuer : issuers) {
				// The key matches when any certificate in the chain is issued by a named issuer or
				// is one, so an intermediate or root counts too.
				if (cert.getIssuerX500Principal().equals(issuer) || cert.getSubjectX500Principal().equals(issuer))
					return true;
			}
		}
		return false;
	}

	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
	{
		// Returns null when no key type matches, and the handshake then goes on without a client
		// certificate.
		for (String keyType : keyTypes) {
			if (matches(keyType, issuers))
				return ALIAS;
		}
		return null;
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
	{
		return matches(keyType, issuers) ? ALIAS : null;
	}

	public X509Certificate[] getCertificateChain(String alias)
	{
		// Any other alias gets null, and so does getPrivateKey below.
		return ALIAS.equals(alias) ? chain : null;
	}

	public String[] getClientAliases(String keyType, Principal[] issuers)
	{
		return matches(keyType, issuers) ? new String[] { ALIAS } : new String[0];
	}

	public PrivateKey getPrivateKey(String alias)
	{
		return ALIAS.equals(alias) ? key : null;
	}

	public String[] getServerAliases(String keyType, Principal[] issuers)
	{
		return matches(keyType, issuers) ? new String[] { ALIAS } : new String[0];
	}
}
