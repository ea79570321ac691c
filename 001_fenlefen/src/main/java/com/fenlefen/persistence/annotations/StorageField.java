package com.fenlefen.persistence.annotations;

import com.fenlefen.persistence.FieldConverter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A stored member: a field, a getter (what is written) or a setter (what a read
 * sets).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface StorageField {

	/** The stored name; by default the field's or bean property's name. */
	String value() default "";

	/** Converts the stored value before it is set; FieldConverter itself for none. */
	@SuppressWarnings("rawtypes")
	Class<? extends FieldConverter> fromStorage() default FieldConverter.class;
}
