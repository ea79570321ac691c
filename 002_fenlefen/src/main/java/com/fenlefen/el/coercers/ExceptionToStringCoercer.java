/*
 * Formats an Exception as text through MessagePropertiesExceptionFormatter.describeException,
 * after rejecting null and non-Exception arguments with IllegalArgumentException.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.circuit.format.MessagePropertiesExceptionFormatter;
import com.fenlefen.el.SelectorCoercion;

public class ExceptionToStringCoercer implements SelectorCoercion<String> {

	public boolean canConvertFrom(Class<?> fromType) {
		// Throwables that are not Exceptions, such as Errors, are not accepted.
		return Exception.class.isAssignableFrom(fromType);
	}

	public String convert(Object object, Class<String> type) {
		if (object == null) {
			throw new IllegalArgumentException("Cannot coerce a null object.");
		}

		// Guards direct calls to convert, since canConvertFrom only examines a class and never
		// sees the value.
		if (!(object instanceof Exception)) {
			throw new IllegalArgumentException("Cannot coerce an object of type " + object.getClass() + "to an Exception.");
		}

		Exception ex = (Exception) object;

		return MessagePropertiesExceptionFormatter.describeException(ex);
	}

}
