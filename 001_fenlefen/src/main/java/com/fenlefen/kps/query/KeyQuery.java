package com.fenlefen.kps.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Selects the objects whose properties equal the given values. A query without
 * keys selects by the store's read key; one without keys and values selects all.
 */
public class KeyQuery {
	private final List<String> keys;
	private final List<Object> values;

	public KeyQuery(String key, Object value) {
		this(Collections.singletonList(key), Collections.singletonList(value));
	}

	public KeyQuery(List<String> keys, List<?> values) {
		// With no keys, any number of values is allowed, and the store's read key gives them their
		// meaning. Keys [a, b] with one value throw.
		if (keys.size() != values.size() && !keys.isEmpty()) {
			throw new IllegalArgumentException("Query keys " + keys + " do not match the values " + values);
		}
		// The caller's lists are copied, so later changes to them do not reach the query. The
		// getters hand out these copies themselves.
		this.keys = new ArrayList<String>(keys);
		this.values = new ArrayList<Object>(values);
	}

	public KeyQuery(List<?> values) {
		this(Collections.<String>emptyList(), values);
	}

	public List<String> getKeys() {
		return keys;
	}

	public List<Object> getValues() {
		return values;
	}

	public String toString() {
		return "KeyQuery" + keys + "=" + values;
	}
}
