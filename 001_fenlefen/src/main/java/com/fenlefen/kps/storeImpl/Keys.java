package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The keys of a store, from its settings: the primary key ("key"), the read key
 * used to get objects ("readKey", the primary key when not set) and the indexed
 * properties ("indexes"). Each must be a property of the store's type.
 */
public class Keys {
	private final String primaryKey;
	private final List<String> secondaryKey;
	private final List<String> indexes;

	public Keys(Type type, Map<String, Object> config) {
		// A "key" setting that is not text throws ClassCastException here.
		primaryKey = (String) config.get("key");
		List<String> readKey = list(config.get("readKey"));
		// With key "id" and no readKey, the read key is ["id"]. With neither setting, the read key
		// is empty.
		if (readKey.isEmpty() && primaryKey != null) {
			readKey = Collections.singletonList(primaryKey);
		}
		secondaryKey = Collections.unmodifiableList(readKey);
		indexes = Collections.unmodifiableList(list(config.get("indexes")));
		// A null type skips the check that every name is a property.
		if (type != null) {
			List<String> all = new ArrayList<String>(secondaryKey);
			all.addAll(indexes);
			if (primaryKey != null) {
				all.add(primaryKey);
			}
			for (String key : all) {
				// The first name that is not a property of the type fails. This covers the read
				// key, the indexes and the primary key.
				if (!type.getProperties().containsKey(key)) {
					throw new IllegalArgumentException("Key " + key + " is not a property of type " + type.getIdentity());
				}
			}
		}
	}

	/**
	 * Takes one name as text or a list of names, each turned into text. Any other value, null
	 * included, gives an empty list.
	 */
	private static List<String> list(Object value) {
		List<String> result = new ArrayList<String>();
		if (value instanceof String) {
			result.add((String) value);
		} else if (value instanceof List) {
			for (Object o : (List<?>) value) {
				result.add(o.toString());
			}
		}
		return result;
	}

	public boolean hasPrimaryKey() {
		return primaryKey != null;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	/** @return the read key; empty when the store has neither read key nor primary key */
	public List<String> getSecondaryKey() {
		return secondaryKey;
	}

	public boolean secondaryKeyEqualsPrimaryKey() {
		// Key "id" with readKey ["id"] gives true. readKey ["id", "name"] gives false.
		return primaryKey != null && secondaryKey.size() == 1 && secondaryKey.get(0).equals(primaryKey);
	}

	public List<String> getIndexes() {
		return indexes;
	}

	/** @return the object's primary key value */
	public Object getPrimaryId(Map<String, Object> object) {
		// A missing "key" setting and a missing value raise the same IllegalArgumentException.
		Object id = primaryKey == null ? null : object.get(primaryKey);
		if (id == null) {
			throw new IllegalArgumentException("The object has no value for the primary key " + primaryKey);
		}
		return id;
	}
}
