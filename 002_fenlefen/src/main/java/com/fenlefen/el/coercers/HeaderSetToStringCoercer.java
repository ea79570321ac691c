/*
 * Writes a HeaderSet into an in-memory buffer and returns the bytes as text. Null or non-HeaderSet
 * input raises IllegalArgumentException, while an IOException is logged and turns into an empty
 * string.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.el.SelectorCoercion;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HeaderSetToStringCoercer implements SelectorCoercion<String> {
    
    public boolean canConvertFrom(Class<?> fromType) {
        return HeaderSet.class.isAssignableFrom(fromType);
    }
    
    public String convert(Object object, Class<String> type) {
        if (object == null) {
            throw new IllegalArgumentException("HeaderSetToStringCoercer: Cannot coerce a null object");
        }
        
        if (!(object instanceof HeaderSet)) {
            throw new IllegalArgumentException("HeaderSetToStringCoercer: Cannot coerce an object of type " + object.getClass() + "to an HeaderSet.");
        }
        
        HeaderSet headers = (HeaderSet) object;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        
        try {
            headers.write(os, 0);
            
            // Decodes with the platform default charset; HeaderSetCoercer encodes as UTF-8, so a
            // round trip of non-ASCII header values depends on that default.
            return new String(os.toByteArray());
        } catch (IOException ioe) {
			Trace.error(ioe);
        }
        
        return "";
    }
    
}
