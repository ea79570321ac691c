/*
 * Turns a Model into plain objects with public fields that a JSON mapper can write: one TypeS per
 * type, one StoreS per store, and each alias mapped to its store's identity. Store settings are
 * filtered through isJson, so only values built from text-keyed maps, lists, text, numbers,
 * booleans and null are copied; any other setting is left out.
 */
package com.fenlefen.kps.json;

import com.fenlefen.kps.Model;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Type;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A KPS model as the KPS REST API sends it: types, stores and aliases. */
public class ModelS {
	public List<TypeS> types = new ArrayList<TypeS>();
	public List<StoreS> stores = new ArrayList<StoreS>();
	/** alias to store identity */
	public Map<String, String> aliases = new LinkedHashMap<String, String>();

	public ModelS() {
	}

	public ModelS(Model model) {
		for (Type t : model.getTypes().values()) {
			TypeS ts = new TypeS();
			ts.identity = t.getIdentity();
			ts.description = t.getDescription();
			ts.properties = t.getProperties();
			types.add(ts);
		}
		for (Store s : model.getStores().values()) {
			StoreS ss = new StoreS();
			ss.identity = s.getIdentity();
			ss.description = s.getDescription();
			ss.type = s.getType().getIdentity();
			ss.impl = s.getImplId();
			// Settings holding objects of other classes fail isJson and are dropped. For example,
			// {"hosts": "h1", "sslCertificate": <Credentials>} gives a config of {"hosts": "h1"}.
			for (Map.Entry<String, Object> e : s.getConfig().entrySet()) {
				if (isJson(e.getValue())) {
					ss.config.put(e.getKey(), e.getValue());
				}
			}
			stores.add(ss);
		}
		for (Map.Entry<String, Store> a : model.getAliases().entrySet()) {
			aliases.put(a.getKey(), a.getValue().getIdentity());
		}
	}

	/**
	 * Recurses through lists and maps and rejects a map as soon as one key is not a String or one
	 * value fails. An empty list or map counts as JSON.
	 */
	private static boolean isJson(Object value) {
		if (value instanceof List) {
			for (Object o : (List<?>) value) {
				if (!isJson(o)) {
					return false;
				}
			}
			return true;
		}
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (!(e.getKey() instanceof String) || !isJson(e.getValue())) {
					return false;
				}
			}
			return true;
		}
		return value == null || value instanceof String || value instanceof Number || value instanceof Boolean;
	}

	public static class TypeS {
		public String identity;
		public String description;
		/** property name to Java type */
		public Map<String, Object> properties;
	}

	public static class StoreS {
		public String identity;
		public String description;
		/** the identity of the store's type */
		public String type;
		/** the store's implementing class */
		public String impl;
		/** the store's settings that JSON can hold */
		public Map<String, Object> config = new LinkedHashMap<String, Object>();
	}
}
