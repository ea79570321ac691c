package com.fenlefen.api.annotations.md;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Documentation: the HTTP status codes an operation answers with. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseCodes {
	/**
	 * Groups several ResponseCode annotations on one operation.
	 */
	ResponseCode[] value();
}
