/*
 * Manages OAuth scopes attached to an application. Create and update both write through one shared
 * KPS storage for OAuthAppScope, and each stamps the given application id onto the scope before
 * writing. Creation first calls hasScope, which queries a PortalOAuthResourcesStore transaction by
 * the applicationId and scope pair, so a pair that already exists is returned without being
 * written again. Updates read the stored record first and answer 404 when it belongs to another
 * application. getAvailableScopes only forwards to the discovery controller obtained from the
 * store access.
 */
package com.fenlefen.common.apiserver.controller;

import com.fenlefen.audit.Audit;
import com.fenlefen.common.apiserver.discovery.model.OAuthAppScope;
import com.fenlefen.common.apiserver.model.OAuthScope;
import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.persistence.kps.KpsStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

public class BaseApplicationScopeController extends AbstractController {

	/**
	 * Static, so every controller instance reads and writes through the same storage object.
	 */
	private static final KpsStorage<OAuthAppScope> kpsOAuthAppScopeStorage = new KpsStorage<>(OAuthAppScope.class);

	public BaseApplicationScopeController(IStoreAccess storeAccess) {
		super(storeAccess);
	}

	public OAuthAppScope create(final String applicationId, OAuthAppScope scope) {
		scope.setApplicationId(applicationId);
		return createKps(applicationId, scope);
	}

	public List<OAuthScope> getAvailableScopes(final String applicationID) {
		IStoreAccess storeAccess = getStoreAccess();
		BaseDiscoveryController discovery = storeAccess.getDiscoveryController();
		return discovery.getOAuthScopes();        
	}

	private OAuthAppScope createKps(String applicationId, OAuthAppScope scope) {		
		scope.setApplicationId(applicationId);
		try {
			// When the pair already exists, the passed scope is returned as is and no audit entry
			// is written. An ObjectExists thrown by create is turned into a 409 CONFLICT.
			if(!hasScope(applicationId, scope.getScope())){
				kpsOAuthAppScopeStorage.create(scope);
				Audit.write("New OAuth Scope for Application '" + applicationId + "' with scope string: '" + scope.getScope() + "' created", 550);
			}
			return scope;
		} catch (ObjectExists ex) {
			throw webThrowErrorMessage("resource already exists", Response.Status.CONFLICT);
		}
	}

	public OAuthAppScope update(final String applicationId, OAuthAppScope scope) {
		return updateKps(applicationId, scope);
	}

	private OAuthAppScope updateKps(final String applicationId, OAuthAppScope scope) {
		final OAuthAppScope current = new OAuthAppScope();
		try {
			// Reading into current by the scope id proves the record exists, and ObjectNotFound
			// becomes 404. The comparison then answers a scope owned by another application with
			// the same 404 as a missing id.
			kpsOAuthAppScopeStorage.read(scope.getId(), current);
			if (!applicationId.equals(current.getApplicationId())) {
				throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
			}
			// Replaces any application id sent in the body, so an update cannot move a scope to
			// another application.
			scope.setApplicationId(applicationId);
			kpsOAuthAppScopeStorage.update(scope);
			Audit.write("OAuth Resource for Application '" + applicationId + "' with ID '" + scope.getId() + "' updated", 545);
			return scope;
		} catch (ObjectExists ex) {
			throw webThrowErrorMessage("resource already exists", Response.Status.CONFLICT);
		} catch (ObjectNotFound e) {
			throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
		}
	}

	public boolean hasScope(final String applicationId, final String scope)  {
		IStoreAccess storeAccess = getStoreAccess();

		// KeyQuery takes parallel lists: the key at each index is matched with the value at the
		// same index, here applicationId with its value and scope with its value.
		List<String> keys = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		Collections.addAll(keys, "applicationId", "scope");
		Collections.addAll(values, applicationId, scope);
		KeyQuery kq = new KeyQuery(keys, values);

		List<Map<String, Object>> scopes = new ArrayList<>();

		Transaction transaction = storeAccess.getTransaction("PortalOAuthResourcesStore");
		// Results are copied into a list inside the try, and the finally closes the transaction
		// even when the query throws.
		try {
			for(Map<String, Object > result : transaction.query(kq) ){
				scopes.add(result);
			}
		} finally {
			transaction.close();
		}

		// Zero matches give false and one gives true. Two or more are treated as inconsistent data
		// and answered with a 500.
		if(scopes.size() > 1){
			throw webInternalServerError("Error, more than one scope matches that string");
		} else if(scopes.size() < 1){
			return false;
		} else {
			return true;
		}

	}
}
