package com.fenlefen.kps;

/** A type or store could not be created from its configuration. */
public class CreateObjectFailure extends Exception {
	private static final long serialVersionUID = 1L;

	public CreateObjectFailure(String msg) {
		super(msg);
	}

	/**
	 * Keeps the cause, e.g. the class lookup or reflection error.
	 */
	public CreateObjectFailure(String msg, Throwable cause) {
		super(msg, cause);
	}
}
