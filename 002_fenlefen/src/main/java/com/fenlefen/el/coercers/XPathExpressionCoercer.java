/*
 * Reads any CharSequence as an XPath definition through XPath.read and wraps the result in an
 * XPathExecutor; any failure becomes an ELException naming the offending text.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.common.xml.XPath;
import com.fenlefen.common.xml.XPathExecutor;
import com.fenlefen.el.SelectorCoercion;

import java.io.StringReader;

import javax.el.ELException;

public class XPathExpressionCoercer implements SelectorCoercion<XPathExecutor> {

    @Override
    public XPathExecutor convert(Object value, Class<XPathExecutor> type) {
        
        try {
            return new XPathExecutor (XPath.read (new StringReader (value.toString ())));
        } catch (Exception ex) {
            throw new ELException ("expression error: "+ value.toString (), ex);
        }
    }

    @Override
    public boolean canConvertFrom(Class<?> type) {
        // StringBuilder and other CharSequences are accepted as well as String, since convert only
        // calls toString() on the value.
        return CharSequence.class.isAssignableFrom (type);
    }

}
