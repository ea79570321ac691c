/*
 * Serves TLS key material from an in-memory map of alias to certificate chain and private key,
 * with the map itself acting as the X509KeyManager. Entries are added with put before use. Alias
 * lookups scan the map through getKeysForIssuers and ignore the key type. getPrivateKey and
 * getCertificateChain read back the chosen entry and return null for unknown aliases.
 */
package com.fenlefen.security;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.X509KeyManager;

public class MapBackedX509KeyManager extends HashMap<String, MapBackedX509KeyManager.Entry> implements X509KeyManager {
	private static final long serialVersionUID = 3451694207511161676L;
	public static class Entry {
		public Entry(X509Certificate[] certChain2, PrivateKey privateKey2) {
			privateKey = privateKey2;
			certChain = certChain2;
		}
		/**
		 * Wraps the single certificate in a one-element chain.
		 */
		public Entry(X509Certificate cert, PrivateKey pk) {
			certChain =  new X509Certificate[1];
			certChain[0] = cert;
			privateKey = pk;
		}
		public PrivateKey privateKey;
		public X509Certificate[] certChain;
	}
	@Override
	public String chooseClientAlias(String [] keyTypes, Principal[] issuers, Socket socket) {
		String [] aliases = getKeysForIssuers(issuers);
		// With null issuers, the first alias follows HashMap key order, which is unspecified; with
		// no match, this returns null.
		return aliases.length > 0 ? aliases[0] : null;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		String [] aliases = getKeysForIssuers(issuers);
		return aliases.length > 0 ? aliases[0] : null;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		Entry e = get(alias);
		if (e == null) return null;
		return e.certChain;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return getKeysForIssuers(issuers);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		Entry e = get(alias);
		if (e == null) return null;
		return e.privateKey;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return getKeysForIssuers(issuers);
	}

	/**
	 * Every certificate in a chain is checked, not only the first, so an alias is added once per
	 * matching certificate and issuer and can repeat. An empty issuers array yields an empty
	 * result.
	 */
	private String [] getKeysForIssuers(Principal[] issuers) {
		Collection<String> aliases = new ArrayList<String>();
		if (issuers == null) // any issuer will do
			return keySet().toArray(new String[size()]);
		for (Principal issuer: issuers) {
			for (Map.Entry<String, Entry> entry : entrySet()) {
				if (entry.getValue().certChain == null) // a URL without a certificate of its own
					continue;
				for (X509Certificate cert : entry.getValue().certChain) {
					if (cert.getIssuerX500Principal().equals(issuer)) {
						aliases.add(entry.getKey());
					}
				}
			}
		}
		return aliases.toArray(new String[aliases.size()]);
	}

}
