package com.fenlefen.api.annotations.md;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Documentation: a parameter of an operation. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {
	/** Where the parameter stands: a named (path, query or form) parameter or the request body. */
	enum Type {
		param, body
	}

	/** @return the parameter name (none for the body) */
	String value() default "";

	String description() default "";

	/**
	 * Parameters count as required unless marked otherwise.
	 */
	boolean required() default true;

	/**
	 * Defaults to a named parameter; use body for the request entity.
	 */
	Type type() default Type.param;
}
