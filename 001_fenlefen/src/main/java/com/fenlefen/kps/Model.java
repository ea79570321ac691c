/*
 * Holds a model's types, stores and aliases in insertion-ordered maps, keyed by identity or alias.
 * createStore builds a ClientStoreImpl with no context when the model has none; otherwise it asks
 * Factory for a store that shares the model's context. Aliases only point at store objects passed
 * in, and clear disconnects every store before emptying all three maps.
 */
package com.fenlefen.kps;

import com.fenlefen.kps.client.ClientStoreImpl;
import com.fenlefen.kps.impl.Validator;
import com.fenlefen.trace.Trace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The KPS types, stores and aliases. A model without a context only holds the
 * configuration (its stores do not connect); one with a context has live stores.
 */
public class Model {
	private final Context context;
	private final Map<String, Type> types = new LinkedHashMap<String, Type>();
	private final Map<String, Store> stores = new LinkedHashMap<String, Store>();
	/**
	 * Several aliases may name the same store, but addAlias never rebinds an alias to a different
	 * store.
	 */
	private final Map<String, Store> aliases = new LinkedHashMap<String, Store>();

	public Model() {
		this(null);
	}

	public Model(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public boolean isConfigOnly() {
		return context == null;
	}

	public Map<String, Type> getTypes() {
		return types;
	}

	/** @return identity to store */
	public Map<String, Store> getStores() {
		return stores;
	}

	/** @return alias to store */
	public Map<String, Store> getAliases() {
		return aliases;
	}

	public void addType(Type type) {
		// A type whose identity is already present silently replaces the old one, unlike a store
		// with a duplicate identity.
		types.put(type.getIdentity(), type);
	}

	public Store createStore(String implId, String identity, String description, Type type, Map<String, Object> config) throws CreateObjectFailure {
		// Checked first, so a duplicate identity never reaches Factory's reflective construction
		// or the store's init.
		if (stores.containsKey(identity)) {
			throw new CreateObjectFailure("A store with identity " + identity + " exists already");
		}
		Store store;
		if (isConfigOnly()) {
			store = new ClientStoreImpl(implId);
			store.init(identity, description, type, config, null);
		} else {
			store = Factory.createStore(implId, identity, description, type, config, context);
		}
		// Registered only after creation and init returned, so a failure leaves the map unchanged.
		stores.put(identity, store);
		return store;
	}

	public void addAlias(String alias, Store store) throws BadId {
		Validator.validateAlias(alias);
		if (store == null) {
			throw new IllegalArgumentException("Alias " + alias + " names no store");
		}
		Store other = aliases.get(alias);
		// Adding the same alias again for the same store is accepted and changes nothing.
		if (other != null && other != store) {
			throw new BadId("Alias " + alias + " is used by store " + other.getIdentity());
		}
		aliases.put(alias, store);
	}

	/** Disconnects and forgets every store, type and alias. */
	public void clear() {
		for (Store store : stores.values()) {
			// Each disconnect is guarded, so one store throwing a RuntimeException stops neither
			// the others nor the clearing.
			try {
				store.disconnect();
			} catch (RuntimeException e) {
				Trace.error("Failed to disconnect from store: " + store.getIdentity(), e);
			}
		}
		aliases.clear();
		stores.clear();
		types.clear();
	}
}
