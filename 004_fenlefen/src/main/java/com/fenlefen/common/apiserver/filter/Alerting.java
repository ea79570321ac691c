package com.fenlefen.common.apiserver.filter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention keeps it visible to reflection on resource methods. The array keeps the order
 * in which the alerts are declared.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Alerting {
	/**
	 * @return an ordered array of {@link Alert}, associated with the method call.
	 */
	Alert[] value();
}
