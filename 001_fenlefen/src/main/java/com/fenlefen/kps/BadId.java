package com.fenlefen.kps;

/** An identity or alias that KPS does not accept. */
public class BadId extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Thrown for a missing type identity, an alias that fails validation or an alias taken by
	 * another store.
	 */
	public BadId(String msg) {
		super(msg);
	}
}
