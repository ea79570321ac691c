package com.fenlefen.api.nm;

/** A node manager API client could not be set up. */
public class NodeManagerAPIException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The cause holds the runtime error that stopped the client set-up.
	 */
	public NodeManagerAPIException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
