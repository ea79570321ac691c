package com.fenlefen.el;

/**
 * Defines converters for values inserted into strings by the selector framework.
 */
public interface SelectorCoercion<T> {

	/**
	 * Converts a value to a specified type.
	 * 
	 * @param o the value to be converted
	 * @param t the output type: String.class, byte[].class, etc.
	 * @return the converted value
	 */
	public T convert(Object o, Class<T> t);
	
	/**
	 * Is a conversion involving a specific type possible?
	 * @param t the type to check
	 * @return true if convert() is possible for this type
	 */
	public boolean canConvertFrom(Class<?> t);
}
