package com.fenlefen.security.bless;

/**
 * A licence that is missing, invalid or cannot be verified.
 */
public class LicenseException extends Exception {
	/**
	 * A fixed serial version, since this class adds no fields of its own.
	 */
	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
