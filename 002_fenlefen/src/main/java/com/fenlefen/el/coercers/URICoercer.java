/*
 * Parses a string into a java.net.URI, wrapping URISyntaxException in an unchecked
 * RuntimeException so syntax errors can leave convert, whose signature declares no checked
 * exceptions.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.el.SelectorCoercion;

import java.net.URI;
import java.net.URISyntaxException;

public class URICoercer implements SelectorCoercion<URI> {
    
    @Override
    public URI convert(Object value, Class<URI> type) {
        try {
            return new URI (value.toString());
        } catch (URISyntaxException syntax) {
            throw new RuntimeException(syntax);
        }
    }
    
    @Override
    public boolean canConvertFrom(Class<?> type) {
        return String.class.isAssignableFrom (type);
    }
}
