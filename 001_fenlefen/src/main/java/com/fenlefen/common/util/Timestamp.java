package com.fenlefen.common.util;

import com.fenlefen.common.Dictionary;

import java.util.HashMap;
import java.util.Map;

public class Timestamp implements Dictionary {

	/* The keys of this dictionary. */

	public static final String Id = "Id";
	public static final String Created = "Created";
	public static final String Expires = "Expires";

	private Map<String, String> vals = new HashMap<String, String>(6);
	
	/**
	 * A null or empty argument is not stored. containsKey then reports false for that key, and its
	 * getter returns null.
	 */
	public Timestamp(String id, String created, String expires) {
		if(id != null && id.length() > 0)
			vals.put(Id, id);
		if(created != null && created.length() > 0)
			vals.put(Created, created);
		if(expires != null && expires.length() > 0)
			vals.put(Expires, expires);
	}

	/**
	 * Lookup a dictionary entry by key.
	 * @param key the dictionary key.
	 * @return true if this dictionary contains the key.
	 */
	public boolean containsKey(String key) {
		return vals.containsKey(key);
	}

	/**
	 * Lookup a dictionary entry by key.
	 * @param key the dictionary key.
	 * @return the value being looked up.
	 */
	public Object get(String key) {
		return vals.get(key);
	}

	public String getId() {
		return (String)vals.get(Id);
	}

	public String getCreated() {
		return (String)vals.get(Created);
	}

	public String getExpires() {
		return (String)vals.get(Expires);
	}

}
