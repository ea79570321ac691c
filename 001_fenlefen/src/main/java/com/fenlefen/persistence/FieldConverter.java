package com.fenlefen.persistence;

/**
 * Converts a stored value as it goes into an object (see
 * {@link com.fenlefen.persistence.annotations.StorageField#fromStorage()}).
 *
 * @param <C> the object the value goes into
 * @param <F> the value's class
 * @param <T> the converted value's class
 */
public interface FieldConverter<C, F, T> {

	/**
	 * container is the object the value will be set on. The result is coerced to the member's type
	 * afterwards. A new instance is created for each value, through a no-argument constructor.
	 */
	T convert(C container, F value);
}
