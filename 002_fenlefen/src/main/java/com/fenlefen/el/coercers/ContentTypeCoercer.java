/*
 * Parses a string such as "text/xml; charset=utf-8" into a ContentType with the shared
 * ContentType.parser, rethrowing a ParseException wrapped in an unchecked RuntimeException.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.el.SelectorCoercion;
import com.fenlefen.mime.ContentType;

import java.text.ParseException;

public class ContentTypeCoercer implements SelectorCoercion<ContentType> {
    
    public ContentType convert (Object value, Class<ContentType> destType) {
        try {
            return (ContentType) ContentType.parser.parse (value.toString ());
        } catch (ParseException pe) {
            throw new RuntimeException (pe);
        }
    }
    
    public boolean canConvertFrom (Class<?> fromType) {
        return String.class.isAssignableFrom (fromType);
    }
    
}
