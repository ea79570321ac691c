package com.fenlefen.kps;

/** An object with the same primary key is already in the store. */
public class ObjectExists extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by create and update when the primary key is already taken.
	 */
	public ObjectExists(String msg) {
		super(msg);
	}
}
