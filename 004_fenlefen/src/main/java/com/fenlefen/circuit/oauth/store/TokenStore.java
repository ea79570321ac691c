package com.fenlefen.circuit.oauth.store;

/** A store of OAuth access tokens. */
public interface TokenStore {
	/** Removes the tokens issued to the application for the subject. */
	void revoke(String applicationID, String subject);
}
