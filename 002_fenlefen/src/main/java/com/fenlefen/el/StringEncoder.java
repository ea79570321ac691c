package com.fenlefen.el;

/**
 * Encodes a substituted value before it is put into the text around it
 * (for example, escaping the special characters of an LDAP search filter).
 */
public interface StringEncoder {

	/**
	 * @param value the value to encode
	 * @return the encoded value
	 */
	public String encode(String value);
}
