/*
 * Unchecked exception carrying a message, thrown by SecureHttpClient for 409 responses.
 */
package com.fenlefen.common.http;

public class ConflictException extends RuntimeException {
	public ConflictException(String message) {
		super(message);
	}
}
