package com.fenlefen.es;

/**
 * Thrown when a store holds no entity type of a given name.
 */
public class UnknownTypeException extends EntityStoreException {
	private static final long serialVersionUID = 1L;

	public UnknownTypeException(String typeName) {
		// As a subclass, it is caught by any handler of EntityStoreException.
		super("Unknown entity type: " + typeName);
	}
}
