/*
 * Renders an X509Certificate as the name of its subject distinguished name, rejecting null and
 * non-certificate arguments with IllegalArgumentException.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.el.SelectorCoercion;

import java.security.cert.X509Certificate;

public class CertToStringCoercer implements SelectorCoercion<String> {

	public boolean canConvertFrom(Class<?> fromType) {
		return X509Certificate.class.isAssignableFrom(fromType);
	}

	public String convert(Object object, Class<String> type) {
		if (object == null) {
			throw new IllegalArgumentException("CertToStringCoercer: Cannot coerce a null object.");
		}

		if (!(object instanceof X509Certificate)) {
			throw new IllegalArgumentException("CertToStringCoercer: Cannot coerce an object of type " + object.getClass() + "to an X509Certificate.");
		}

		X509Certificate x509 = (X509Certificate) object;
		// Only the subject is kept; issuer, serial number and validity are dropped, so two
		// certificates for the same subject give equal strings.
		return x509.getSubjectDN().getName();
	}

}
