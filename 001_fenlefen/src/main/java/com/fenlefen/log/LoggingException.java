package com.fenlefen.log;

/**
 * A log message could not be written.
 */
public class LoggingException extends Exception {
	/**
	 * No constructors are declared, so it carries no message or cause.
	 */
	private static final long serialVersionUID = 1L;
}
