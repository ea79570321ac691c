/*
 * Holds the state every store shares and sets it up in init: a copy of the settings, the Keys
 * built from them, and the processors created by reflection from "processor0", "processor1", and
 * so on. Subclasses supply beginTransaction. getCached reads through one of their transactions and
 * keeps a copy of each result in the named cache under "identity/id". uncache removes this store's
 * entries after a change.
 */
package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.Context;
import com.fenlefen.kps.CreateObjectFailure;
import com.fenlefen.kps.CurrentPlatform;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.processorImpl.Processor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

/**
 * What the stores share: settings, keys, processors and the read cache (the
 * cache "cacheName" of the platform, when set). A store initialised without a
 * context only holds its configuration: it has no processors.
 */
public abstract class AbstractStore implements Store {
	protected final Map<String, Object> config = new HashMap<String, Object>();
	protected Context context;
	private String identity;
	private String description;
	private Type type;
	private Keys keys;
	private final List<Processor> processors = new ArrayList<Processor>();

	@SuppressWarnings("unchecked")
	public void init(String identity, String description, Type type, Map<String, Object> config, Context context) throws CreateObjectFailure {
		this.identity = identity;
		this.description = description;
		this.type = type;
		this.context = context;
		if (config != null) {
			// The settings are copied into the store's own map, so later edits to the caller's map
			// do not reach the store. With a null map, only what the constructor put in remains,
			// such as "description".
			this.config.putAll(config);
		}
		try {
			keys = new Keys(type, this.config);
		} catch (IllegalArgumentException e) {
			// A key that is not a property of the type makes Keys throw IllegalArgumentException,
			// which becomes a CreateObjectFailure naming the store.
			throw new CreateObjectFailure(Utils.getMsgPrefix(identity) + e.getMessage(), e);
		}
		// The loop stops at the first missing index: with "processor0" and "processor2" set, only
		// processor0 is created. Without a context the loop does not run at all.
		for (int i = 0; context != null && this.config.get("processor" + i) instanceof Map; i++) {
			Map<String, Object> p = (Map<String, Object>) this.config.get("processor" + i);
			try {
				// The named class must extend Processor and have a no-argument constructor. An
				// unknown name, a class of another kind, or a failing constructor all end in
				// CreateObjectFailure.
				Processor processor = Class.forName((String) p.get("className")).asSubclass(Processor.class).getDeclaredConstructor().newInstance();
				processor.init(this, p);
				processors.add(processor);
			} catch (ReflectiveOperationException | RuntimeException e) {
				throw new CreateObjectFailure(Utils.getMsgPrefix(identity) + "cannot create processor " + p.get("className"), e);
			}
		}
	}

	public String getIdentity() {
		return identity;
	}

	public String getDescription() {
		return description;
	}

	public Type getType() {
		return type;
	}

	public Map<String, Object> getConfig() {
		return config;
	}

	public Context getContext() {
		return context;
	}

	public Keys getKeys() {
		return keys;
	}

	public String getImplId() {
		return getClass().getName();
	}

	List<Processor> getProcessors() {
		return Collections.unmodifiableList(processors);
	}

	public void disconnect() {
	}

	public Store createSchemaStore(Type type, Map<String, Object> config) throws CreateObjectFailure {
		throw new CreateObjectFailure(Utils.getMsgPrefix(identity) + "this store keeps no schema");
	}

	private Cache getCache() {
		String cacheName = (String) config.get("cacheName");
		return cacheName == null || CurrentPlatform.getPlatform() == null ? null : CurrentPlatform.getPlatform().getCache(cacheName);
	}

	public Map<String, Object> getCached(Object id) throws ObjectNotFound {
		Cache cache = getCache();
		// The key joins the store identity and the id, for example "users/42", which lets uncache
		// find a store's entries by prefix.
		String cacheKey = identity + "/" + id;
		if (cache != null) {
			Element e = cache.get(cacheKey);
			if (e != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> cached = (Map<String, Object>) e.getObjectValue();
				// Copies go into and come out of the cache, so a caller that changes the returned
				// map leaves the cached entry as it was.
				return new HashMap<String, Object>(cached);
			}
		}
		// On a miss the object is read through a fresh transaction, which is closed even when get
		// throws. An ObjectNotFound result is never cached.
		Transaction t = beginTransaction();
		try {
			Map<String, Object> result = t.get(id);
			if (cache != null) {
				cache.put(new Element(cacheKey, new HashMap<String, Object>(result)));
			}
			return result;
		} finally {
			t.close();
		}
	}

	/** Drops this store's objects from the read cache, after a change. */
	void uncache() {
		Cache cache = getCache();
		if (cache != null) {
			for (Object key : cache.getKeys()) {
				if (key.toString().startsWith(identity + "/")) {
					cache.remove(key);
				}
			}
		}
	}
}
