package com.fenlefen.circuit.oauth.common;

import com.fenlefen.common.Dictionary;
import com.fenlefen.el.Selector;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** Scope helpers of the OAuth filters. */
public final class OAuthScopeUtils {
	private OAuthScopeUtils() {
	}

	/**
	 * Evaluates the configured scope selectors against a message. A selector may
	 * yield one scope, several separated by spaces (as in an OAuth "scope" parameter)
	 * or a collection of scopes; empty values are left out.
	 *
	 * @return the scopes a token must hold, in selector order
	 */
	public static Set<String> scopesToValidateAgainst(Dictionary dict, Iterator<Selector<Object>> selectors) {
		Set<String> scopes = new LinkedHashSet<String>();
		while (selectors.hasNext()) {
			Object value = selectors.next().substitute(dict);
			if (value instanceof Collection) {
				for (Object v : (Collection<?>) value) {
					add(scopes, v);
				}
			} else {
				add(scopes, value);
			}
		}
		return scopes;
	}

	private static void add(Set<String> scopes, Object value) {
		if (value != null) {
			for (String s : value.toString().trim().split("\\s+")) {
				if (!s.isEmpty()) {
					scopes.add(s);
				}
			}
		}
	}
}
