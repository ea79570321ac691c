/*
 * Turns a string from a selector expression into an AlgorithmSuite by passing its text to
 * AlgorithmSuite.getAlgorithSuite.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.el.SelectorCoercion;
import com.fenlefen.security.AlgorithmSuite;

import javax.el.ELException;

public class AlgorithmSuiteCoercer implements SelectorCoercion<AlgorithmSuite> {

    public AlgorithmSuite convert (Object value, Class<AlgorithmSuite> destType) {
        try {
            return AlgorithmSuite.getAlgorithSuite(value.toString());
        } catch (Exception ex) {
            // Any failure of the lookup is reported as an ELException whose message carries the
            // offending text and whose cause is the original exception.
            throw new ELException ("expression error: "+ value.toString (), ex);
        }
    }

    public boolean canConvertFrom (Class<?> srcType) {
        return String.class.isAssignableFrom (srcType);
    }

}
