package com.fenlefen.kps;

import com.fenlefen.kps.impl.TypeImpl;

import java.util.Map;

/** Creates types and stores from their configuration. */
public class Factory {

	/**
	 * @param properties property name to type, e.g. "java.util.List&lt;java.lang.String&gt;"
	 */
	public static Type createType(String identity, String description, Map<String, Object> properties) throws CreateObjectFailure, BadId {
		if (identity == null || identity.isEmpty()) {
			throw new BadId("A type needs an identity");
		}
		try {
			// TypeImpl loads each property's class; an unknown class becomes a CreateObjectFailure
			// naming the type.
			return new TypeImpl(identity, description, properties);
		} catch (ClassNotFoundException e) {
			throw new CreateObjectFailure("Type " + identity + ": unknown property class: " + e.getMessage(), e);
		}
	}

	/**
	 * @param implId the class of the store, a {@link Store} with a public no-argument constructor
	 */
	public static Store createStore(String implId, String identity, String description, Type type, Map<String, Object> config, Context context) throws CreateObjectFailure {
		if (type == null) {
			throw new CreateObjectFailure("Store " + identity + " has no type");
		}
		Store store;
		try {
			// A null implId makes Class.forName throw NullPointerException, and a non-Store class
			// gives ClassCastException; both are caught and rethrown.
			store = Class.forName(implId).asSubclass(Store.class).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException | NullPointerException e) {
			throw new CreateObjectFailure("Store " + identity + ": cannot create store implementation " + implId, e);
		}
		// Failures in init propagate; a store is returned only after init succeeds.
		store.init(identity, description, type, config, context);
		return store;
	}
}
