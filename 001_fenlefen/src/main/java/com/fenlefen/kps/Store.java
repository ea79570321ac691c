package com.fenlefen.kps;

import java.util.Map;

/** A table of objects (property maps) of one {@link Type}. */
public interface Store {

	/**
	 * Sets the store up; called once, before any other method.
	 *
	 * @param config the store's settings: keys ("key", "readKey", "indexes"),
	 *               processors ("processor0", ...), data source settings
	 * @param context what the stores of a model share; null for a store that only holds configuration
	 */
	void init(String identity, String description, Type type, Map<String, Object> config, Context context) throws CreateObjectFailure;

	/**
	 * The key of the store in the model's stores map; also the id of its schema record.
	 */
	String getIdentity();

	String getDescription();

	Type getType();

	Map<String, Object> getConfig();

	/** @return the name of the implementing class */
	String getImplId();

	/**
	 * A configuration-only store throws UnsupportedOperationException here.
	 */
	Transaction beginTransaction();

	/** @return the object with the read key value, from the store's cache if it has one */
	Map<String, Object> getCached(Object id) throws ObjectNotFound;

	/** @return a store on the same data source, for the given schema type */
	Store createSchemaStore(Type type, Map<String, Object> config) throws CreateObjectFailure;

	/**
	 * Called by Model.clear and, for schema stores, after every schema check.
	 */
	void disconnect();
}
