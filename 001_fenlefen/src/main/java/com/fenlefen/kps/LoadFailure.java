package com.fenlefen.kps;

/** The KPS configuration could not be loaded. */
public class LoadFailure extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The message is the cause's toString, as Exception(Throwable) sets it.
	 */
	public LoadFailure(Throwable cause) {
		super(cause);
	}
}
