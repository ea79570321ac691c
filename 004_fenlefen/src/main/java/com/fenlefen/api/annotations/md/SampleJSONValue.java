package com.fenlefen.api.annotations.md;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Documentation: a sample value of a model field, written in JSON. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SampleJSONValue {
	/**
	 * JSON text, such as a quoted string or an object, as it would appear in a body.
	 */
	String value();
}
