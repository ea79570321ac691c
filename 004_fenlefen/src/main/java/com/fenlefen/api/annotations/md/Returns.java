package com.fenlefen.api.annotations.md;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Documentation: the entity an operation returns. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Returns {
	/** @return the type of the returned entity */
	Class<?> value();

	/** @return true when an array of {@link #value()} is returned */
	boolean isArray() default false;
}
