package com.fenlefen.kps;

/** No object in the store has the asked key. */
public class ObjectNotFound extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Schema and KPSResolver treat this as "no such object", not as an error.
	 */
	public ObjectNotFound(String msg) {
		super(msg);
	}

	public ObjectNotFound(String msg, Throwable cause) {
		super(msg, cause);
	}
}
