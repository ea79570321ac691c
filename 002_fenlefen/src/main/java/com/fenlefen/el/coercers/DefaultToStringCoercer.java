/*
 * Converts a value to its toString() text; because canConvertFrom accepts only String and its
 * subtypes, accepted values come back as the same text, and null raises IllegalArgumentException.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.el.SelectorCoercion;

public class DefaultToStringCoercer implements SelectorCoercion<String> {

	public boolean canConvertFrom(Class<?> fromType) {
		return String.class.isAssignableFrom(fromType);
	}

	public String convert(Object object, Class<String> type) {
		if (object == null) {
			throw new IllegalArgumentException("DefaultToStringCoercer: Cannot coerce a null object.");
		}

		return object.toString();
	}

}
