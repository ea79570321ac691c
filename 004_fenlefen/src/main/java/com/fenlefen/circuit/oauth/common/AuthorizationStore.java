package com.fenlefen.circuit.oauth.common;

import com.fenlefen.kps.ObjectNotFound;

import java.util.Collection;

/** Where OAuth authorizations are kept. Revoking an authorization also revokes its access tokens. */
public interface AuthorizationStore {
	Collection<Authorization> getAuthorizations();

	Collection<Authorization> retrieveAuthorizationsBySubject(String subject);

	/** @return the authorization, or null */
	Authorization retrieveAuthorization(String id);

	void revoke(Authorization authorization) throws ObjectNotFound;

	/** Revokes the authorizations the subject granted the application. */
	void revoke(String applicationID, String subject);

	void revokeAllByAppID(String applicationID);
}
