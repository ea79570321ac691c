package com.fenlefen.kps;

import com.fenlefen.kps.query.KeyQuery;

import java.util.Map;

/** Reads and writes the objects of one store; close it when done. */
public interface Transaction {

	/** @return the object as stored, with generated properties */
	Map<String, Object> create(Map<String, Object> object) throws ObjectExists;

	/** Sets the given properties of the object with the same primary key; a null value removes one. */
	void update(Map<String, Object> object) throws ObjectNotFound, ObjectExists;

	/** @return the object with the read key value */
	Map<String, Object> get(Object id) throws ObjectNotFound;

	Iterable<Map<String, Object>> query(KeyQuery query);

	/** Deletes the object with the primary key value. */
	void delete(Object id) throws ObjectNotFound;

	/** Deletes the given objects; those already gone are skipped. */
	void delete(Iterable<Map<String, Object>> objects);

	/**
	 * Must run even when a read or write throws; Schema.check closes in a finally block.
	 */
	void close();
}
