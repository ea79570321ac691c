package com.fenlefen.api.annotations.md;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Documentation: names a REST API (on a package or a resource class). */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface API {
	/** @return the name of the API */
	String value();

	/** @return the root path the API is served under */
	String root() default "";
}
