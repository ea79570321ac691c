/*
 * Keeps OAuth authorizations as maps in a KPS store and turns them into Authorization objects.
 * Each store access opens its own transaction and closes it in a finally block. Each revoke
 * removes the matching records first, then asks every token store to revoke the tokens of the same
 * application and subject once the transaction has closed.
 */
package com.fenlefen.circuit.oauth.common;

import com.fenlefen.circuit.oauth.store.TokenStore;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.query.KeyQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * OAuth authorizations in a KPS store (properties id, applicationID, subject, scopes,
 * created). Revoking removes the authorization and the access tokens issued under it
 * from the token stores.
 */
public class KPSAuthorizationStoreImpl implements AuthorizationStore {
	private final Store store;
	private final Collection<TokenStore> tokenStores;

	public KPSAuthorizationStoreImpl(Store store, Collection<TokenStore> tokenStores) {
		this.store = store;
		this.tokenStores = tokenStores;
	}

	public Collection<Authorization> getAuthorizations() {
		return find(new KeyQuery(new ArrayList<Object>()));
	}

	public Collection<Authorization> retrieveAuthorizationsBySubject(String subject) {
		return find(new KeyQuery("subject", subject));
	}

	public Authorization retrieveAuthorization(String id) {
		Transaction t = store.beginTransaction();
		try {
			// A missing id throws ObjectNotFound, which becomes the null return the interface
			// promises.
			return toAuthorization(t.get(id));
		} catch (ObjectNotFound e) {
			return null;
		} finally {
			t.close();
		}
	}

	public void revoke(Authorization authorization) throws ObjectNotFound {
		Transaction t = store.beginTransaction();
		try {
			// Deleting an unknown id throws ObjectNotFound out of this method, and then no tokens
			// are revoked.
			t.delete(authorization.getId());
		} finally {
			t.close();
		}
		// Runs only after the delete succeeded and the transaction closed.
		revokeTokens(authorization.getApplicationID(), authorization.getSubject());
	}

	public void revoke(String applicationID, String subject) {
		// Removes every record of the pair; tokens are revoked even when no record matched.
		delete(new KeyQuery(Arrays.asList("applicationID", "subject"), Arrays.asList(applicationID, subject)));
		revokeTokens(applicationID, subject);
	}

	public void revokeAllByAppID(String applicationID) {
		// Tokens are revoked once per deleted authorization, so a subject with several
		// authorizations of this application is revoked several times.
		for (Authorization a : delete(new KeyQuery("applicationID", applicationID))) {
			revokeTokens(applicationID, a.getSubject());
		}
	}

	private List<Authorization> find(KeyQuery query) {
		List<Authorization> result = new ArrayList<Authorization>();
		Transaction t = store.beginTransaction();
		try {
			for (Map<String, Object> o : t.query(query)) {
				result.add(toAuthorization(o));
			}
		} finally {
			t.close();
		}
		return result;
	}

	private List<Authorization> delete(KeyQuery query) {
		List<Authorization> deleted = new ArrayList<Authorization>();
		Transaction t = store.beginTransaction();
		try {
			// Matched records are gathered first and removed in one bulk delete within the same
			// transaction.
			List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> o : t.query(query)) {
				objects.add(o);
				deleted.add(toAuthorization(o));
			}
			t.delete(objects);
		} finally {
			t.close();
		}
		return deleted;
	}

	private void revokeTokens(String applicationID, String subject) {
		for (TokenStore tokens : tokenStores) {
			tokens.revoke(applicationID, subject);
		}
	}

	@SuppressWarnings("unchecked")
	private static Authorization toAuthorization(Map<String, Object> o) {
		// A missing or non-numeric created value becomes null; any Number, such as an Integer from
		// storage, is widened to long.
		Object created = o.get("created");
		return new Authorization((String) o.get("id"), (String) o.get("applicationID"), (String) o.get("subject"),
				(List<String>) o.get("scopes"), created instanceof Number ? ((Number) created).longValue() : null);
	}
}
