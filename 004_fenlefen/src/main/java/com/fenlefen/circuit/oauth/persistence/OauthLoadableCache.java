package com.fenlefen.circuit.oauth.persistence;

import com.fenlefen.circuit.oauth.store.TokenStore;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The OAuth stores the gateway has loaded. The access token stores are those of the
 * OAuth authorization server; a gateway without one has none.
 */
public class OauthLoadableCache {
	private static final OauthLoadableCache instance = new OauthLoadableCache();

	private final Collection<TokenStore> accessTokenStores = new CopyOnWriteArrayList<TokenStore>();

	public static OauthLoadableCache getInstance() {
		return instance;
	}

	public Collection<TokenStore> getAccessTokenStores() {
		return accessTokenStores;
	}
}
