/*
 * Maps the KPS transaction operations onto rows of the keyspace and table that the CassandraStore
 * names. Writes turn each property value into Json text and add a "key" column that holds the
 * primary id. An update reads the stored object, merges the changes into it and inserts the whole
 * row again. A query selects rows by its first key's column and value and checks any further keys
 * in memory. It then hands the matching row keys to a CassandraObjectIterator.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import com.axway.apigw.cassandra.api.kps.BasicCrudOperations;
import com.axway.apigw.cassandra.factory.CassandraObjectFactory;
import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.impl.PropertyImpl;
import com.fenlefen.kps.impl.TypeImpl;
import com.fenlefen.kps.json.Json;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.kps.storeImpl.AbstractTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Reads and writes the rows of a {@link CassandraStore}; a query selects by its first key (the row key or an index). */
class CassandraTransaction extends AbstractTransaction {
	/**
	 * Passed as the last argument of every primaryKeyQuery call in this class.
	 */
	private static final int MAX_ITERATIONS = 5;
	private final Json json = new Json();
	private final CassandraStore cstore;
	private final BasicCrudOperations crud = CassandraObjectFactory.getCrudOperations();

	CassandraTransaction(CassandraStore store) {
		super(store);
		this.cstore = store;
	}

	/**
	 * A null value stays a null entry, and every other value becomes its Json text. For example,
	 * {name: "a", n: 1} with primary id 7 becomes name and n as Json text, plus key "7".
	 */
	private Map<String, String> toRow(Map<String, Object> object) {
		Map<String, String> row = new HashMap<String, String>();
		for (Map.Entry<String, Object> e : object.entrySet()) {
			row.put(e.getKey(), e.getValue() == null ? null : json.toJson(e.getValue()));
		}
		// Put after the loop, so it replaces any property that is itself named "key".
		row.put("key", store.getKeys().getPrimaryId(object).toString());
		return row;
	}

	protected void createInternal(Map<String, Object> object, int ttl) throws ObjectExists {
		crud.insert(cstore.getKeyspace(), cstore.getTable(), toRow(object), ttl);
	}

	protected void updateInternal(Map<String, Object> update, int ttl) throws ObjectNotFound {
		// Properties missing from the update keep their stored values, because the whole merged
		// object is rewritten below.
		Map<String, Object> current = cstore.primaryKeyQuery(store.getKeys().getPrimaryId(update).toString(), MAX_ITERATIONS);
		for (Map.Entry<String, Object> e : update.entrySet()) {
			// A null in the update means the property is removed, not set to null.
			if (e.getValue() == null) {
				current.remove(e.getKey());
			} else {
				current.put(e.getKey(), e.getValue());
			}
		}
		crud.insert(cstore.getKeyspace(), cstore.getTable(), toRow(current), ttl);
	}

	protected void deleteInternal(Object id) throws ObjectNotFound {
		// A false result from delete is reported as ObjectNotFound.
		if (!crud.delete(cstore.getKeyspace(), cstore.getTable(), id.toString())) {
			throw new ObjectNotFound("could not find object " + id + " in store " + store.getIdentity());
		}
	}

	protected Map<String, Object> getInternal(KeyQuery query) throws ObjectNotFound {
		// Only the first value is used, as the primary id's text, and any further keys are
		// ignored.
		return cstore.primaryKeyQuery(query.getValues().get(0).toString(), MAX_ITERATIONS);
	}

	protected Iterator<Map<String, Object>> queryIteratorInternal(KeyQuery query) {
		List<String> keys = query.getKeys();
		String column = null;
		String value = null;
		// With no keys, column and value stay null, and select is called with them as they are.
		if (!keys.isEmpty()) {
			// The store's primary key is kept in the "key" column; any other key name is used as
			// the column name directly.
			column = keys.get(0).equals(store.getKeys().getPrimaryKey()) ? "key" : keys.get(0);
			Object v = query.getValues().get(0);
			if (column.equals("key")) {
				value = v.toString();
			} else {
				// The value is converted by the type's property, when there is one, and then made
				// Json text. This gives it the same form toRow stored, so the column comparison
				// can match.
				PropertyImpl p = ((TypeImpl) store.getType()).getPropertiesImpls().get(column);
				value = json.toJson(p == null ? v : p.convert(v));
			}
		}
		List<String> ids = new ArrayList<String>();
		for (Map<String, String> row : crud.select(cstore.getKeyspace(), cstore.getTable(), column, value)) {
			Map<String, Object> object = cstore.fromRow(row);
			boolean match = true;
			// Keys after the first are compared as text: stored 5 matches query value "5". A
			// missing property never matches.
			for (int i = 1; i < keys.size(); i++) {
				Object v = object.get(keys.get(i));
				match &= v != null && v.toString().equals(String.valueOf(query.getValues().get(i)));
			}
			if (match) {
				// Only the row's key is collected, and the iterator is given these ids together
				// with the store.
				ids.add(row.get("key"));
			}
		}
		return new CassandraObjectIterator(cstore, ids.iterator());
	}

	public void close() {
	}
}
