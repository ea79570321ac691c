package com.fenlefen.circuit.format;

/**
 * Shows an exception held in a message property as text.
 */
public class MessagePropertiesExceptionFormatter implements MessagePropertiesFormatter {

	/**
	 * @return the exception's class and message, then those of each cause, one to a line
	 */
	public static String describeException(Exception ex) {
		StringBuilder sb = new StringBuilder();
		for (Throwable t = ex; t != null; t = t.getCause()) {
			if (t != ex) {
				sb.append("\ncaused by: ");
			}
			sb.append(t.getClass().getName());
			if (t.getMessage() != null) {
				sb.append(": ").append(t.getMessage());
			}
			// Stops a getCause() that returns the throwable itself from looping forever.
			if (t.getCause() == t) {
				break;
			}
		}
		return sb.toString();
	}

	public String displayFormat(Object value) {
		// Null and other non-exceptions go through String.valueOf, so null shows as "null".
		return (value instanceof Exception) ? describeException((Exception) value) : String.valueOf(value);
	}
}
