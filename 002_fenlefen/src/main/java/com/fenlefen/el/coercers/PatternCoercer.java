/*
 * Compiles any CharSequence into a regex Pattern, the same conversion BaseRegexCoercer performs;
 * invalid syntax propagates as PatternSyntaxException.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.el.SelectorCoercion;

import java.util.regex.Pattern;

public class PatternCoercer implements SelectorCoercion<Pattern> {

    @Override
    public Pattern convert(Object value, Class<Pattern> type) {
        
        return Pattern.compile(value.toString ());
    }

    @Override
    public boolean canConvertFrom(Class<?> type) {
        return CharSequence.class.isAssignableFrom (type);
    }

}
