package com.fenlefen.security.openssl;

import java.security.Provider;
import java.security.Security;

/**
 * An engine that holds private keys which do not leave it: an installed security
 * provider with a key store, e.g. SunPKCS11 on a hardware token, named as the
 * provider is (java.security configuration).
 */
public class Engine {
	final Provider provider;
	final String keyStoreType;

	private Engine(Provider provider, String keyStoreType) {
		this.provider = provider;
		this.keyStoreType = keyStoreType;
	}

	/** @return the engine of that name, or null if no provider of that name with a key store is installed */
	public static Engine get(String name) {
		// The name must match the provider name as registered.
		Provider provider = Security.getProvider(name);
		if (provider == null) {
			return null;
		}
		// The first KeyStore service wins. If a provider offers several, the one used is whichever
		// getServices yields first.
		for (Provider.Service s : provider.getServices()) {
			if (s.getType().equals("KeyStore")) {
				return new Engine(provider, s.getAlgorithm());
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return provider.getName();
	}
}
