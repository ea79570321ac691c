/*
 * Builds a MIME Body from a string by reading its header block from a UTF-8 byte stream, then
 * handing that same stream to the body as its content source.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.el.SelectorCoercion;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class BodyCoercer implements SelectorCoercion<Body>
{
    @Override
    public Body convert(Object value, Class<Body> type) 
    {
        try
        {
          ByteArrayInputStream stream = new ByteArrayInputStream(value.toString().getBytes("utf-8"));
          HeaderSet headers = new HeaderSet();
          // parseMIME advances the stream, and the content source below wraps the same stream
          // object, so this step must come first or header text would be read as body content.
          headers.parseMIME(stream);
          
          return Body.create(headers, null, new InputStreamContentSource(stream));
        }
        catch (IOException ioe)
        {
          throw new RuntimeException("IO error creating body from text", ioe);
        }
    }
    
    public boolean canConvertFrom(Class<?> type)
    {
      // True when a String could be assigned to type, so String, CharSequence and Object all
      // qualify.
      return type.isAssignableFrom(String.class);
    }
}
