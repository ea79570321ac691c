package com.fenlefen.api;

/** One error of an {@link ApiResponse}: its message. */
public class ServerError {
	/**
	 * May be null, since nothing here checks it.
	 */
	public final String message;

	public ServerError(String message) {
		this.message = message;
	}
}
