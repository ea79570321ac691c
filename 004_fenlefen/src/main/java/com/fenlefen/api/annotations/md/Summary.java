package com.fenlefen.api.annotations.md;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Documentation: a one-line summary of an API, resource, operation or model field. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Summary {
	/**
	 * One line only; longer text belongs in Description.
	 */
	String value();

	/** @return the API version that brought the item, empty when it was always there */
	String sinceVersion() default "";
}
