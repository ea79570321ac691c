package com.fenlefen.api.annotations.md;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.core.Response;

/** Documentation: an HTTP status code an operation answers with, and when. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseCode {
	/**
	 * The status, for example NOT_FOUND for code 404.
	 */
	Response.Status value();

	String description() default "";
}
