package com.fenlefen.es;

import com.fenlefen.es.util.ESPKCollection;

/**
 * Failure of an entity store operation.
 */
public class EntityStoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public EntityStoreException(String message) {
		super(message);
	}

	public EntityStoreException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param pks the entities the failure concerns
	 */
	public EntityStoreException(String message, ESPKCollection pks) {
		// The list prints after a space, e.g. a message followed by " [pk1, pk2]".
		super(message + " " + pks);
	}
}
