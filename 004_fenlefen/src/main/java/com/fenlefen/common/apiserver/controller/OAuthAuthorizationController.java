/*
 * Lists and revokes OAuth authorizations, checking roles before using one static
 * AuthorizationStore. That store is built over the OAuthAuthorizations KPS store and the cached
 * access token stores. Admins see and may revoke every authorization, while resource owners reach
 * only those whose subject is their own DN. cascadeManyFrom removes an application's
 * authorizations: it first revokes them through the store, then deletes the matching KPS records
 * directly.
 */
package com.fenlefen.common.apiserver.controller;

import com.fenlefen.circuit.oauth.common.Authorization;
import com.fenlefen.circuit.oauth.common.AuthorizationStore;
import com.fenlefen.circuit.oauth.common.KPSAuthorizationStoreImpl;
import com.fenlefen.circuit.oauth.persistence.OauthLoadableCache;
import com.fenlefen.circuit.oauth.store.TokenStore;
import com.fenlefen.common.apiserver.model.Application;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.impl.KPS;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.trace.Trace;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class OAuthAuthorizationController extends AbstractController {
	private static final AuthorizationStore authzStore;

	static {
		// Runs once, when the class is loaded. A failure is logged and rethrown as a 500
		// exception, so class initialization fails with an ExceptionInInitializerError wrapping
		// it.
		try {
			Store kstore = KPS.getInstance().getStore("OAuthAuthorizations");
			Collection<TokenStore> accessTokenStores = OauthLoadableCache.getInstance().getAccessTokenStores();
			authzStore = new KPSAuthorizationStoreImpl(kstore, accessTokenStores);
		} catch (Exception e) {
			Trace.error(e);
			throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	public OAuthAuthorizationController(IStoreAccess storeAccess) {
		super(storeAccess);
	}

	public Collection<Authorization> getAuthorizations() {
		// Only the admin and resourceowner roles pass. hasMinRole then decides between the full
		// list and only the caller's own authorizations.
		ensureRolePresent(getStoreAccess().getAuthenticatedUser().getRole(), "admin", "resourceowner");
		Collection<Authorization> result;
		if(getStoreAccess().hasMinRole("admin")) {
			result = authzStore.getAuthorizations();
		} else {
			result = authzStore.retrieveAuthorizationsBySubject(getStoreAccess().getAuthenticatedUser().getDn());
		}
		return result;
	}

	public void revokeAuthorization(String authzid) {
		ensureRolePresent(getStoreAccess().getAuthenticatedUser().getRole(), "admin", "resourceowner");
		Authorization authz = authzStore.retrieveAuthorization(authzid);
		// An unknown id returns without error. A known one is checked against the caller before it
		// is revoked, and an ObjectNotFound during revoke becomes a 400.
		if(authz != null) {
			ensureAccessAllowed(getStoreAccess(), authz.getSubject());
			try {
				authzStore.revoke(authz);
			} catch (ObjectNotFound e) {
				Trace.error("Failed to find authorization");
				throw new WebApplicationException((Response.Status.BAD_REQUEST));
			}
		}
	}

	public void revokeAuthorization(final String applicationID, final String subjectID) {
		ensureRolePresent(getStoreAccess().getAuthenticatedUser().getRole(), "admin");
	
		authzStore.revoke(applicationID, subjectID);
	}

	/**
	 * Checks that the role exactly matches one of the allowed names. For example, the role
	 * resourceowner checked against (admin) alone is rejected with 403.
	 */
	private static void ensureRolePresent(String role, String... requiredRole){

		final Set<String> requiredRoles = new HashSet<>(Arrays.asList(requiredRole));

		if (!requiredRoles.contains(role)) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
	}

	private static void ensureAccessAllowed(final IStoreAccess storeAccess, final String subjectID) {
		// Admins always pass; anyone else passes only when the subject equals their own DN.
		if(!storeAccess.hasMinRole("admin") && !subjectID.equals(storeAccess.getAuthenticatedUser().getDn())) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
	}

	public void cascadeManyFrom(Application app) {
		final IStoreAccess storeAccess = getStoreAccess();

		// This revocation requires the admin role, so a non-admin caller gets 403 before any KPS
		// record is deleted.
		revokeAllAuthorizationsForClient(app.id);
		Transaction transaction = storeAccess.getTransaction("OAuthAuthorizations");
		try{
			transaction.delete(transaction.query(new KeyQuery("applicationID", app.id)));
		} finally {
			transaction.close();
		}
	}

	private void revokeAllAuthorizationsForClient(String applicationID) {
		ensureRolePresent(getStoreAccess().getAuthenticatedUser().getRole(), "admin");
		authzStore.revokeAllByAppID(applicationID);
	}
}
