/*
 * Implements the Transaction operations once for every store on top of four hooks: createInternal,
 * updateInternal and deleteInternal, which throw by default (so a store overriding none of them is
 * read only), and queryIteratorInternal. A write is typed, passed on a copy through each
 * processor's onWrite, handed to the hook, and then clears the store's read cache. Each object
 * read passes on a copy through the processors' onRead. create also runs onCreate and checks that
 * the primary key is free first.
 */
package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.impl.PropertyImpl;
import com.fenlefen.kps.impl.TypeImpl;
import com.fenlefen.kps.processorImpl.Processor;
import com.fenlefen.kps.query.KeyQuery;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The rules all stores share: the processors run on what is written and read,
 * values take their property's type, a new object's primary key must be free,
 * reads by key without keys use the read key. A store implements the
 * xxxInternal methods; a read-only store only the reads.
 */
public abstract class AbstractTransaction implements Transaction {
	protected final AbstractStore store;

	protected AbstractTransaction(AbstractStore store) {
		this.store = store;
	}

	public Map<String, Object> create(Map<String, Object> object) throws ObjectExists {
		// Order matters here. onCreate sees typed values and can fill in a generated key before
		// the key check below. The returned object is the form before onWrite, so the caller gets
		// the unencrypted values.
		Map<String, Object> created = typed(object);
		for (Processor p : store.getProcessors()) {
			p.onCreate(created);
		}
		Keys keys = store.getKeys();
		// Utils.runtimeException always throws, so getPrimaryId is never reached without a primary
		// key.
		if (!keys.hasPrimaryKey()) {
			Utils.runtimeException(store, "Cannot create objects: the store has no primary key");
		}
		Object id = keys.getPrimaryId(created);
		try {
			// Looking the key up first lets create report ObjectExists before writing. Only
			// ObjectNotFound counts as a free key; any other failure passes out.
			getInternal(new KeyQuery(Collections.singletonList(keys.getPrimaryKey()), Collections.singletonList(id)));
			throw new ObjectExists(Utils.getMsgPrefix(store.getIdentity()) + "an object with " + keys.getPrimaryKey() + " " + id + " exists already");
		} catch (ObjectNotFound e) {
			// the key is free
		}
		// Creates and updates made here always pass a ttl of 0.
		createInternal(written(created), 0);
		store.uncache();
		return created;
	}

	public void update(Map<String, Object> object) throws ObjectNotFound, ObjectExists {
		// The update starts from the caller's map, so null values stay in it. typed drops them, so
		// putAll only replaces the non-null entries with their typed, written form. For example,
		// {id: 1, name: null, age: "3"} with an integer age property becomes {id: 1, name: null,
		// age: 3}, and the store sees name as null.
		Map<String, Object> update = new HashMap<String, Object>(object);
		Map<String, Object> nonNull = typed(object);
		update.putAll(written(nonNull));
		// This call is only a check: an update without a primary key value fails with
		// IllegalArgumentException before the store is touched.
		store.getKeys().getPrimaryId(update);
		updateInternal(update, 0);
		store.uncache();
	}

	public Map<String, Object> get(Object id) throws ObjectNotFound {
		Keys keys = store.getKeys();
		KeyQuery query = new KeyQuery(keys.getSecondaryKey(), Collections.singletonList(id));
		Map<String, Object> result;
		// When the read key is the primary key alone, getInternal can look the object up directly.
		// Otherwise the first match of a query on the read key is returned and any further matches
		// are ignored.
		if (keys.secondaryKeyEqualsPrimaryKey()) {
			result = getInternal(query);
		} else {
			Iterator<Map<String, Object>> it = queryIteratorInternal(query);
			if (!it.hasNext()) {
				throw new ObjectNotFound(Utils.getMsgPrefix(store.getIdentity()) + "no object for " + query);
			}
			result = it.next();
		}
		return read(result);
	}

	public Iterable<Map<String, Object>> query(KeyQuery query) {
		// A query with values but no keys is turned into a query on the read key. A query with
		// neither uses iteratorInternal and returns everything.
		final KeyQuery q = query.getKeys().isEmpty() && !query.getValues().isEmpty()
				? new KeyQuery(store.getKeys().getSecondaryKey(), query.getValues()) : query;
		return new Iterable<Map<String, Object>>() {
			public Iterator<Map<String, Object>> iterator() {
				// The store is only queried when iterator() is called, and again on every call, so
				// each iteration sees the data as it is then.
				final Iterator<Map<String, Object>> it = q.getKeys().isEmpty() ? iteratorInternal() : queryIteratorInternal(q);
				return new Iterator<Map<String, Object>>() {
					public boolean hasNext() {
						return it.hasNext();
					}

					public Map<String, Object> next() {
						return read(it.next());
					}
				};
			}
		};
	}

	public void delete(Object id) throws ObjectNotFound {
		deleteInternal(id);
		store.uncache();
	}

	public void delete(Iterable<Map<String, Object>> objects) {
		for (Map<String, Object> o : objects) {
			try {
				// An object already gone is only traced. An object without a primary key value
				// makes getPrimaryId throw IllegalArgumentException, which is not caught here.
				deleteInternal(store.getKeys().getPrimaryId(o));
			} catch (ObjectNotFound e) {
				Utils.debug(store, "already deleted: " + o);
			}
		}
		// The cache is cleared once, after the loop, rather than for each object.
		store.uncache();
	}

	/** @return a copy of the object without null values, each value of its property's type */
	private Map<String, Object> typed(Map<String, Object> object) {
		Map<String, Object> result = new HashMap<String, Object>();
		for (Map.Entry<String, Object> e : object.entrySet()) {
			if (e.getValue() != null) {
				result.put(e.getKey(), e.getValue());
			}
		}
		if (store.getType() instanceof TypeImpl) {
			for (Map.Entry<String, PropertyImpl> p : ((TypeImpl) store.getType()).getPropertiesImpls().entrySet()) {
				if (result.containsKey(p.getKey())) {
					// Only properties the type declares are converted; other entries keep the
					// value they came with.
					result.put(p.getKey(), p.getValue().convert(result.get(p.getKey())));
				}
			}
		}
		return result;
	}

	private Map<String, Object> written(Map<String, Object> object) {
		Map<String, Object> result = new HashMap<String, Object>(object);
		try {
			for (Processor p : store.getProcessors()) {
				p.onWrite(result);
			}
		} catch (Exception e) {
			Utils.runtimeException(store, "Cannot prepare the object for writing", e);
		}
		return result;
	}

	private Map<String, Object> read(Map<String, Object> object) {
		Map<String, Object> result = new HashMap<String, Object>(object);
		try {
			for (Processor p : store.getProcessors()) {
				p.onRead(result);
			}
		} catch (Exception e) {
			Utils.runtimeException(store, "Cannot read the object", e);
		}
		return result;
	}

	protected void createInternal(Map<String, Object> object, int ttl) throws ObjectExists {
		Utils.runtimeException(store, "The store is read only");
	}

	protected void updateInternal(Map<String, Object> object, int ttl) throws ObjectNotFound {
		Utils.runtimeException(store, "The store is read only");
	}

	protected void deleteInternal(Object id) throws ObjectNotFound {
		Utils.runtimeException(store, "The store is read only");
	}

	/** @return the object whose primary key has the query's value */
	protected Map<String, Object> getInternal(KeyQuery query) throws ObjectNotFound {
		Iterator<Map<String, Object>> it = queryIteratorInternal(query);
		if (!it.hasNext()) {
			throw new ObjectNotFound(Utils.getMsgPrefix(store.getIdentity()) + "no object for " + query);
		}
		return it.next();
	}

	/** @return every object of the store */
	protected Iterator<Map<String, Object>> iteratorInternal() {
		// A query with no keys and no values is the select-all form that each
		// queryIteratorInternal has to accept.
		return queryIteratorInternal(new KeyQuery(Collections.emptyList()));
	}

	protected abstract Iterator<Map<String, Object>> queryIteratorInternal(KeyQuery query);
}
