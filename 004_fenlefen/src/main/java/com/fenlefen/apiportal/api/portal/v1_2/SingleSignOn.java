package com.fenlefen.apiportal.api.portal.v1_2;

import io.axway.commons.sso.agent.token.TokenStore;

/** Single sign-on state of the portal API: whether SSO is set up, the token stores, the request attribute names. */
public final class SingleSignOn {
	/** request attribute holding the session cookie name of the SSO configuration that served the request */
	private static final String SSO_COOKIE_NAME_HEADER_FIELD = "SSOCookieName";
	/** user name set on a request that carries no token of a signed-in session */
	private static final String SSO_PSEUDO_USERNAME_NO_TOKEN = "#SSO-no-token-for-cookie#";

	/**
	 * Volatile so values set at startup are seen by request threads without locking.
	 */
	private static volatile boolean isSSOInitialised;
	private static volatile TokenStore tokenStore;
	private static volatile String tokenStoreCookieName;
	private static volatile TokenStore tokenStoreExternal;
	private static volatile String tokenStoreExternalCookieName;

	private SingleSignOn() {
	}

	public static void setIsSSOInitialised(boolean initialised) {
		// This is only a flag; setting it does not set up any token store.
		isSSOInitialised = initialised;
	}

	/** the token store of the API Manager's own (internal) SSO configuration and its session cookie name */
	public static void setTokenStore(TokenStore store, String cookieName) {
		tokenStore = store;
		tokenStoreCookieName = cookieName;
	}

	/** the token store of the API Portal's (external) SSO configuration and its session cookie name */
	public static void setTokenStoreExternal(TokenStore store, String cookieName) {
		// The external store is kept apart from the internal one, each with its own cookie name.
		tokenStoreExternal = store;
		tokenStoreExternalCookieName = cookieName;
	}

	public static String getNameOfHeaderFieldStoringSSOCookieName() {
		return SSO_COOKIE_NAME_HEADER_FIELD;
	}

	public static String getSSOPseudoUsernameIndicatingNoTokenForCookie() {
		return SSO_PSEUDO_USERNAME_NO_TOKEN;
	}
}
