/*
 * Marks a resource method so that CsrfProtectionFilterFactory gives it no request filter and skips
 * its Referer check.
 */
package com.fenlefen.common.apiserver.filter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( value={ ElementType.METHOD} )
@Retention(RetentionPolicy.RUNTIME)
public @interface CsrfUnprotected {
}
