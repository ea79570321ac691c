/*
 * Turns a string into an X509Certificate, choosing PEM or DER decoding from the first
 * non-whitespace character. Decoding failures are logged through Trace and yield null rather than
 * an exception. register() installs an instance with SelectorString for X509Certificate targets.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.el.SelectorCoercion;
import com.fenlefen.el.SelectorString;
import com.fenlefen.security.pem.PEM;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class CertCoercer implements SelectorCoercion<X509Certificate> {
    public static void register () {
        SelectorString.registerConversion (X509Certificate.class, new CertCoercer ());
    }
    
    @Override
    public X509Certificate convert(Object value, Class<X509Certificate> type) {
        // The cast relies on the value being a String, as canConvertFrom requires; any other type
        // throws ClassCastException.
        String certString = (String)value;
        
        /* figure out if it's DER or PEM */
        for (char ch : certString.toCharArray ()) {
            if (Character.isWhitespace (ch))
                continue;
            if (ch == '-') {
                /* '-' shows up at the beginning
                 * of the ends of a PEM cert, but it's an illegal
                 * starting char for DER, so it nicely distingishes
                 * between the two */
                return (decodePEM (certString));
            }
            return (decodeDER (certString));
        }
        // Reached only for an empty or all-whitespace string.
        return (null);
    }
    
    X509Certificate decodeDER (String value) {
        try {
            return CertStore.decodeCert (value);
        } catch (CertificateException t) {
            Trace.error (t);
            return (null);
        }
    }
    
    X509Certificate decodePEM (String value) {
        try {
            PEM pem = new PEM (new ByteArrayInputStream (value.getBytes ()), null);
            // A PEM block without certificates yields null; when it holds several, only the first
            // is returned.
            if (pem.getCertificates () == null || pem.getCertificates ().size () <= 0)
                return null;
            
            return (X509Certificate) pem.getCertificates ().get (0);
        } catch (Exception ex) {
            Trace.error (ex);
            return (null);
        }
    }

    @Override
    public boolean canConvertFrom(Class<?> type) {
        return String.class.isAssignableFrom (type);
    }
}
