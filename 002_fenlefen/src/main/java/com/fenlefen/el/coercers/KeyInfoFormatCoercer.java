/*
 * Reads a string as a KeyInfoFormat definition through KeyInfoFormat.read and wraps the result in
 * a new KeyInfoFormat; any exception becomes an ELException naming the offending text.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.el.SelectorCoercion;
import com.fenlefen.security.sig.KeyInfoFormat;

import java.io.StringReader;

import javax.el.ELException;

public class KeyInfoFormatCoercer implements SelectorCoercion<KeyInfoFormat> {

    @Override
    public KeyInfoFormat convert(Object value, Class<KeyInfoFormat> type) {
        
        try {
            return new KeyInfoFormat(KeyInfoFormat.read (new StringReader (value.toString ())));
        } catch (Exception ex) {
            throw new ELException ("expression error: "+ value.toString (), ex);
        }
    }

    @Override
    public boolean canConvertFrom(Class<?> type) {
        // Accepts only String sources, unlike the regex and XPath coercers, which take any
        // CharSequence.
        return String.class.isAssignableFrom (type);
    }

}
