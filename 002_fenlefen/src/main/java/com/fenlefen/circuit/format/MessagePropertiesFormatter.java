package com.fenlefen.circuit.format;

/**
 * Shows the value of a message property as text.
 */
public interface MessagePropertiesFormatter {

	/**
	 * @param value the property's value
	 * @return the text shown for it
	 */
	public String displayFormat(Object value);
}
