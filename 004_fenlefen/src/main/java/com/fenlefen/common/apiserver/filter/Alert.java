package com.fenlefen.common.apiserver.filter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Usable only inside another annotation, such as Alerting.value(). Runtime retention keeps it
 * readable by reflection.
 */
@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Alert {
    AlertCategory category();
    /**
     * @return the unique identifier with the given category for this alerting point.
     */
    String id();
    /**
     * @return the name of the class of the ResourceFilter implementation to use for alerting.
     */
    String filterClassName() default "";
    
    Class<? extends AlertFilter> filterClass() default AlertFilter.class;
 
}
