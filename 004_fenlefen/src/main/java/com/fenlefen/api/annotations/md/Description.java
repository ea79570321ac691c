package com.fenlefen.api.annotations.md;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Documentation: the longer description of an API, resource or operation. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Description {
	/**
	 * Retained at runtime, so it can be read by reflection.
	 */
	String value();
}
