package com.fenlefen.kps.admin;

import com.fenlefen.kps.CreateObjectFailure;
import com.fenlefen.kps.Factory;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;
import com.fenlefen.trace.Trace;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The schema records of the stores: for each store, on its own data source, the
 * properties of its type when KPS last loaded it (store "KPS Schema", key "id").
 * A change of a store's type is reported when KPS loads.
 */
public class Schema {
	/**
	 * Primary key of the schema records; its value is the store identity.
	 */
	private static final String ID = "id";
	private static final String PROPERTIES = "properties";

	/** @return a store for the schema records on the data source of the given store */
	public static Store createSchemaStore(Store store) throws CreateObjectFailure {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(ID, "java.lang.String");
		properties.put(PROPERTIES, "java.util.Map<java.lang.String,java.lang.String>");
		Type type;
		try {
			// Built anew on every call; BadId cannot occur here because the identity is fixed and
			// non-empty.
			type = Factory.createType("KPSSchema", "The type of each store, as last loaded.", properties);
		} catch (com.fenlefen.kps.BadId e) {
			throw new CreateObjectFailure(e.getMessage(), e);
		}
		// A copy, so the store's own config is untouched. Key, index and query settings of the
		// stored type would not fit the schema type.
		Map<String, Object> config = new HashMap<String, Object>(store.getConfig());
		for (String k : new String[] { "key", "readKey", "indexes", "getQuery", "columnFamilyName" }) {
			config.remove(k);
		}
		// Removes processor0, processor1 and so on, up to the first missing number; a processor
		// after a gap stays.
		for (int i = 0; config.remove("processor" + i) != null; i++) {
			// the schema store has no processors
		}
		config.put("key", ID);
		return store.createSchemaStore(type, config);
	}

	/** Records the type of each store and reports each type that changed since the last load. */
	public static void checkForChanges(Collection<Store> stores) {
		for (Store store : stores) {
			Store schemaStore;
			try {
				// A store that cannot give a schema store is only logged at debug level and
				// skipped.
				schemaStore = createSchemaStore(store);
			} catch (CreateObjectFailure e) {
				Trace.debug("No schema check for store " + store.getIdentity() + ": " + e.getMessage());
				continue;
			}
			try {
				// A failure on one store is logged and the loop goes on; the schema store is
				// always disconnected.
				check(store, schemaStore);
			} catch (Exception e) {
				Trace.error("Cannot check the schema of store " + store.getIdentity(), e);
			} finally {
				schemaStore.disconnect();
			}
		}
	}

	private static void check(Store store, Store schemaStore) throws Exception {
		Map<String, Object> current = new HashMap<String, Object>();
		for (Map.Entry<String, Object> p : store.getType().getProperties().entrySet()) {
			// Specs are compared as strings, because the schema record's properties are a map of
			// strings.
			current.put(p.getKey(), p.getValue().toString());
		}
		Map<String, Object> record = new HashMap<String, Object>();
		record.put(ID, store.getIdentity());
		record.put(PROPERTIES, current);
		Transaction t = schemaStore.beginTransaction();
		try {
			Map<String, Object> last = t.get(store.getIdentity());
			// The whole map is compared: an added, removed or retyped property all count as a
			// change. An unchanged type is not rewritten.
			if (!current.equals(last.get(PROPERTIES))) {
				Trace.info("The type of store " + store.getIdentity() + " changed from " + last.get(PROPERTIES) + " to " + current);
				t.update(record);
			}
		} catch (ObjectNotFound e) {
			// A first load is recorded but not reported as a change.
			Trace.debug("Recording the type of new store " + store.getIdentity());
			t.create(record);
		} finally {
			t.close();
		}
	}
}
