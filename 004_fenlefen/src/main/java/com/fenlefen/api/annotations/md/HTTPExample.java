package com.fenlefen.api.annotations.md;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.core.Response;

/** Documentation: an example exchange of an operation. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface HTTPExample {
	/** @return the status of the example response */
	Response.Status value();

	/**
	 * The empty default means the example shows no request body.
	 */
	String requestJSON() default "";

	/**
	 * The empty default means no response body.
	 */
	String responseJSON() default "";
}
