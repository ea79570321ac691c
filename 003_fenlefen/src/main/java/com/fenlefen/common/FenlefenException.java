package com.fenlefen.common;

/**
 * Provides a way to wrap an throwable/exception within a FenlefenException
 */
public class FenlefenException extends Exception {

	/**
	 * The original exception
	 */
	private Throwable originalException;
	/**
	 * Set only by the (String, String) constructor and null otherwise.
	 */
	private String info;

	/**
	 * Constructor for undefined FenlefenException
	 */
	public FenlefenException() {

		super();
	}

	/**
	 * Constructor for a FenlefenException
	 *
	 * @param msg The message to be associated with the FenlefenException
	 */
	public FenlefenException(String msg) {

		super(msg);
	}

	/**
	 * Constructor for a FenlefenException
	 *
	 * @param msg The message to be associated with the FenlefenException
	 * @param info The additional information to be associated with the FenlefenException
	 */
	public FenlefenException(String msg, String info) {

		super(msg);
		this.info = info;
	}

	/**
	 * Constructor for a FenlefenException
	 *
	 * @param throwable Throwable to be encapsulated within a FenlefenException
	 */
	public FenlefenException(Throwable throwable) {

		// The throwable must not be null, because its class is read before super runs. For
		// example, an IOException with message "disk" gives "Original Message -
		// type=java.io.IOException msg=disk".
		super("Original Message - type=" + throwable.getClass().getName() + " msg=" + throwable.getMessage(), throwable);
		originalException = throwable;
	}

	/**
	 * Constructor for a FenlefenException
	 *
	 * @param message The message to be associated with the FenlefenException
	 * @param throwable Throwable to be encapsulated within a FenlefenException
	 */
	public FenlefenException(String message, Throwable throwable) {

		super(message, throwable);
		originalException = throwable;
	}

	/**
	 * Retrieval of the original exception that maybe associated with the FenlefenException
	 *
	 * @return The original exception associated with the FenlefenException. If no original exception is
	 * associated with the FenlefenException, null will be returned
	 *
	 */
	public Throwable getOriginalException() {

		// Same object as getCause() for the two throwable constructors, and null for the others.
		return originalException;
	}

	/**
	 * Retrieval of the additional information associated with the FenlefenException
	 *
	 * @return The additional information associated with the FenlefenException.
	 *
	 */
	public String getAdditionalInfo() {

		return info;
	}


	/**
	 * Prints the stack trace
	 */
	@Override
	public void printStackTrace() {

		// super already prints the cause as a "Caused by" section, and the original exception is
		// then printed again as a separate trace. Only this no-argument overload does so.
		super.printStackTrace();

		if (originalException != null) {

			originalException.printStackTrace();
		}
	}
}
