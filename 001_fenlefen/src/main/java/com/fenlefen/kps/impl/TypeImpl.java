/*
 * Parses each configured property spec into a PropertyImpl, in configuration order, and fails the
 * whole type with ClassNotFoundException at the first bad spec. getProperties hands out a fresh
 * map of the stripped spec strings, so callers may change it freely. getPropertiesImpls gives a
 * read-only view of the parsed properties.
 */
package com.fenlefen.kps.impl;

import com.fenlefen.kps.Type;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A type: its properties, parsed. */
public class TypeImpl implements Type {
	private final String identity;
	private final String description;
	private final Map<String, PropertyImpl> properties = new LinkedHashMap<String, PropertyImpl>();

	public TypeImpl(String identity, String description, Map<String, Object> properties) throws ClassNotFoundException {
		this.identity = identity;
		this.description = description;
		for (Map.Entry<String, Object> e : properties.entrySet()) {
			// A null spec value throws NullPointerException here, not ClassNotFoundException.
			this.properties.put(e.getKey(), new PropertyImpl(e.getKey(), e.getValue().toString()));
		}
	}

	public String getIdentity() {
		return identity;
	}

	public String getDescription() {
		return description;
	}

	public Map<String, Object> getProperties() {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, PropertyImpl> e : properties.entrySet()) {
			result.put(e.getKey(), e.getValue().getSpec());
		}
		return result;
	}

	public Map<String, PropertyImpl> getPropertiesImpls() {
		return Collections.unmodifiableMap(properties);
	}
}
