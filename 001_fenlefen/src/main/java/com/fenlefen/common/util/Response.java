package com.fenlefen.common.util;

import com.fenlefen.common.soap.HttpHeader;

/**
 * A response read by an {@link HttpSession}.
 */
public interface Response
{
	/**
	 * @return the HTTP headers of the response
	 */
	public HttpHeader getHeader();

	/**
	 * @return the HTTP return code
	 */
	public int getReturnCode();

	/**
	 * Record an error that the return code alone does not show.
	 */
	public void setStatusCode(int status);

	/**
	 * Record how long the exchange took, in milliseconds.
	 */
	public void setResponseTime(long responseTime);
}
