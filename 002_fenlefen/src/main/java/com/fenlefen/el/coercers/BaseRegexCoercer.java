/*
 * Compiles any CharSequence value into a regex Pattern; invalid syntax lets the
 * PatternSyntaxException from Pattern.compile propagate unwrapped.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.el.SelectorCoercion;

import java.util.regex.Pattern;

public class BaseRegexCoercer implements SelectorCoercion<Pattern> {

    public Pattern convert (Object value, Class<Pattern> destType) {
        return Pattern.compile (value.toString ());
    }

    public boolean canConvertFrom (Class<?> srcType) {
        return CharSequence.class.isAssignableFrom (srcType);
    }

}
