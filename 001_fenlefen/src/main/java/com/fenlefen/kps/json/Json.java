package com.fenlefen.kps.json;

import com.fenlefen.kps.Type;
import com.fenlefen.kps.impl.PropertyImpl;
import com.fenlefen.kps.impl.TypeImpl;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Objects to and from JSON; values take the type of their property. */
public class Json {
	/**
	 * One mapper is shared by all instances. It is never reconfigured here, and Jackson allows
	 * concurrent use of a configured mapper.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	public String toJson(Object o) {
		try {
			return mapper.writeValueAsString(o);
		} catch (IOException e) {
			// Jackson's checked error becomes unchecked, so callers need no throws clause.
			throw new IllegalArgumentException("Cannot write as JSON: " + o, e);
		}
	}

	/** @return the JSON object, its values converted to the type's property classes */
	public Map<String, Object> fromJson(String json, Type type) {
		try {
			// A top-level JSON array or scalar fails here and is reported as "Not a JSON object".
			Map<String, Object> result = mapper.readValue(json, new TypeReference<Map<String, Object>>() { });
			refine(result, type);
			return result;
		} catch (IOException e) {
			throw new IllegalArgumentException("Not a JSON object: " + json, e);
		}
	}

	/** Converts the values of the object to the classes of the type's properties. */
	public void refine(Map<String, Object> object, Type type) {
		// Types other than TypeImpl leave the values as Jackson read them: maps, lists, text,
		// numbers and booleans.
		if (type instanceof TypeImpl) {
			for (Map.Entry<String, PropertyImpl> p : ((TypeImpl) type).getPropertiesImpls().entrySet()) {
				// Only keys already present are converted, so refine never adds properties to the
				// object.
				if (object.containsKey(p.getKey())) {
					object.put(p.getKey(), p.getValue().convert(object.get(p.getKey())));
				}
			}
		}
	}

	/**
	 * Replaces the values of configuration properties that are JSON objects or
	 * arrays by what they hold; other values stay text.
	 *
	 * @param plain names whose values stay text in any case; null for none
	 */
	public void fromJsonProperties(Map<String, Object> properties, Collection<String> plain) {
		for (Map.Entry<String, Object> e : properties.entrySet()) {
			// Values that are not text, such as maps already parsed, are left alone. So are the
			// names in plain.
			if (e.getValue() instanceof String && (plain == null || !plain.contains(e.getKey()))) {
				String s = ((String) e.getValue()).trim();
				// Only text that starts with { or [ after trimming is tried, so "123" or "true"
				// stay text.
				if (s.startsWith("{") || s.startsWith("[")) {
					try {
						// setValue is allowed while iterating because the keys do not change. Text
						// that fails to parse keeps its original, untrimmed form.
						e.setValue(mapper.readValue(s, Object.class));
					} catch (IOException notJson) {
						// stays text
					}
				}
			}
		}
	}
}
