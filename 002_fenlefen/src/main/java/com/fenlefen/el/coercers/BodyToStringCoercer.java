/*
 * Renders a MIME Body to text by writing it into memory and decoding the bytes with the charset
 * named in its content type.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.el.SelectorCoercion;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.el.ELException;

public class BodyToStringCoercer implements SelectorCoercion<String> {
    
    public String convert (Object value, Class<String> destClass) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream ();
            Body b = (Body) value;
            b.write (bos, 0);
            ContentType ct = b.getContentType ();
            // Fallback used when there is no content type or it has no charset parameter; with
            // "text/plain; charset=iso-8859-1" the bytes decode as ISO-8859-1.
            String charset = "utf-8";
            if (ct != null) {
                String explicitSet = (String) ct.get ("charset");
                if (explicitSet != null)
                    charset = explicitSet;
            }
            // An unknown charset name throws UnsupportedEncodingException, an IOException, so it
            // surfaces as the ELException below.
            return bos.toString (charset);
        } catch (IOException ioe) {
            throw new ELException ("io error writing body", ioe);
        }
    }
    
    public boolean canConvertFrom (Class<?> srcClass) {
        return Body.class.isAssignableFrom (srcClass);
    }
    
}
