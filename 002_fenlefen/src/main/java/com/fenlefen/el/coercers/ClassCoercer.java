/*
 * Resolves a string as a fully qualified class name through Class.forName; any Throwable,
 * including errors during class initialisation, is logged and null is returned instead of
 * throwing.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.el.SelectorCoercion;
import com.fenlefen.trace.Trace;

public class ClassCoercer implements SelectorCoercion<Class> {

    public Class convert (Object value, Class<Class> destType) {
        try {
            return Class.forName (value.toString ());
        } catch (Throwable t) {
            Trace.error (t);
            return (null);
        }
    }

    public boolean canConvertFrom (Class<?> srcType) {
        return String.class.isAssignableFrom (srcType);
    }

}
