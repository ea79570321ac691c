package com.fenlefen.security.sig;

import com.fenlefen.common.FenlefenException;

/** An XML signature could not be made. */
public class SignatureException extends FenlefenException
{
	/**
	 * cause may be null; sign passes null when the element is not a template.
	 */
	public SignatureException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
