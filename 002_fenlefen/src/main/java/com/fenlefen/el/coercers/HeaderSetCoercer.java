/*
 * Parses a string of MIME header lines into a HeaderSet by encoding it as UTF-8 and feeding the
 * bytes to HeaderSet.parseMIME.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.el.SelectorCoercion;
import com.fenlefen.mime.HeaderSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class HeaderSetCoercer implements SelectorCoercion<HeaderSet>
{
    @Override
    public HeaderSet convert(Object value, Class<HeaderSet> type) 
    {
        HeaderSet h = new HeaderSet ();
        try {
            h.parseMIME (new ByteArrayInputStream (value.toString ().getBytes ("utf-8")));
        } catch (IOException ioe) {
            throw new RuntimeException ("unexpected IO error reading an array of UTF-8", ioe);
        }
        return h;
    }

    public boolean canConvertFrom(Class<?> type)
    {
        // True for String and its supertypes such as CharSequence and Object, since it asks
        // whether a String fits into type.
        return type.isAssignableFrom(String.class);
    }
}
