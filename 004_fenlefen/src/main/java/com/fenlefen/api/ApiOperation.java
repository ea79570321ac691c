package com.fenlefen.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the kind of operation a REST method performs (e.g. "read"). */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiOperation {
	/**
	 * Retained at runtime so it can be read by reflection from resource methods.
	 */
	String value();
}
