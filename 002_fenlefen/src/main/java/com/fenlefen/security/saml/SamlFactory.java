package com.fenlefen.security.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.saml.SamlFormatterBase;
import com.fenlefen.common.saml.SamlFormatter_2_0;
import com.fenlefen.common.xml.XmlParserCache;

import org.w3c.dom.Document;

/**
 * Makes the assertions and responses of a SAML version. Only SAML 2.0 has a
 * formatter ({@link SamlFormatter_2_0}); other versions are refused.
 */
public class SamlFactory
{
	static SamlFormatterBase createFormatter(int samlVersion, Document dom) throws FenlefenException
	{
		// 20 means SAML 2.0. Every other number is refused.
		if (samlVersion != 20)
			throw new FenlefenException("SAML: no formatter for SAML version " + samlVersion);
		// The formatter is bound to dom, and each call makes a new one.
		return new SamlFormatter_2_0("urn:oasis:names:tc:SAML:2.0:assertion", "urn:oasis:names:tc:SAML:2.0:protocol", dom);
	}

	/**
	 * @param assertionType 1 authentication, 2 authorization decision, 3 attribute
	 * @param dom the document the assertion is made in
	 */
	public static Assertion createAssertion(int samlVersion, int assertionType, Document dom) throws FenlefenException
	{
		SamlFormatterBase formatter = createFormatter(samlVersion, dom);
		// These numbers match getAssertionType of each subclass.
		switch (assertionType) {
		case 1:
			return new AuthenticationAssertion(formatter);
		case 2:
			return new AuthorizationAssertion(formatter);
		case 3:
			return new AttributeAssertion(formatter);
		}
		// Reached for any number other than 1, 2 or 3.
		throw new FenlefenException("SAML: unknown assertion type " + assertionType);
	}

	/** A response in a new document. */
	public static Response createSamlpResponse(int samlVersion) throws FenlefenException
	{
		// An empty document: getProtocol later makes the SOAP envelope its document element.
		Document dom = XmlParserCache.newDocument();
		return new Response(createFormatter(samlVersion, dom), dom);
	}
}
