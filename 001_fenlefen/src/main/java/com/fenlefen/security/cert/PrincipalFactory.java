/*
 * Creates Principal objects. Every overload converts its input down to DER-encoded X.500 name
 * bytes and wraps them in an OSSLPrincipal: a string is parsed as a distinguished name, and an
 * element is read as its text content.
 */
package com.fenlefen.security.cert;

import com.fenlefen.common.util.XMLUtil;
import com.fenlefen.security.openssl.OSSLPrincipal;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

import org.w3c.dom.Element;

public class PrincipalFactory {
	
	public static Principal createPrincipal(byte[] encoded) {
		return new OSSLPrincipal(encoded);
	}
	
	public static Principal createPrincipal(X500Principal principal) {
		return createPrincipal(principal.getEncoded());
	}
	
	/**
	 * A malformed name makes the X500Principal constructor throw IllegalArgumentException.
	 */
	public static Principal createPrincipal(String name) {
		return createPrincipal(new X500Principal(name));
	}

	public static Principal createPrincipal(Element element) {
		return createPrincipal(XMLUtil.getElementContent(element));
	}
}
