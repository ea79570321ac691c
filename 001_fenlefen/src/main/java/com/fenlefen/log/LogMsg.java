package com.fenlefen.log;

/**
 * What a log formatter reads from a log message; the names a user-defined
 * format refers to map to these getters (see {@link ReflectiveLogFormatter}).
 */
public interface LogMsg {

	public String getLevelText();

	public String getMessageID();

	public String getClientIPAddr();

	/** @return the time the message was logged, in milliseconds since the epoch */
	public long getTimeStamp();

	/** @return the time stamp in the gateway's date format (system setting "dateFormat") */
	public String getTimeStampFormat();

	public String getFilterName();

	public String getFilterType();

	public String getLogText();

	/** @return the payload of the logged message, or null */
	public byte[] getPayload();
}
