package com.fenlefen.circuit.format;

/**
 * Gives the formatter that shows a message property as text.
 * Properties are shown by the type of their value: exceptions with their causes,
 * other values as their string form.
 */
public class MessagePropertiesFormatterRegistry {

	private static final MessagePropertiesFormatter formatter = new MessagePropertiesExceptionFormatter();

	/**
	 * @param name the property's name
	 * @return the formatter for it, never null
	 */
	public static MessagePropertiesFormatter get(String name) {
		return formatter;
	}
}
