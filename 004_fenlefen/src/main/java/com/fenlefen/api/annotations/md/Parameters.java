package com.fenlefen.api.annotations.md;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Documentation: the parameters of an operation. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Parameters {
	/**
	 * Holds several Parameter annotations for one operation.
	 */
	Parameter[] value();
}
