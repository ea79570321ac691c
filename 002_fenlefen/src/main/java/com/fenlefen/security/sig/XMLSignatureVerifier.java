package com.fenlefen.security.sig;

import java.security.cert.X509Certificate;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Element;

/**
 * Verifier of XML signatures (Apache Santuario). The SAML PDP makes one once it has
 * found the certificate of a signature, and checks the signature with its key.
 */
public class XMLSignatureVerifier
{
	static {
		Init.init();
	}

	/** @return whether the signature's references and value check with the certificate's key */
	public boolean verify(Element signature, X509Certificate cert) throws SignatureException
	{
		try {
			return new XMLSignature(signature, "").checkSignatureValue(cert);
		} catch (Exception e) {
			throw new SignatureException("cannot verify signature: " + e.getMessage(), e);
		}
	}
}
