package com.fenlefen.security.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.saml.SamlFormatterBase;
import com.fenlefen.common.util.DateUtility;
import com.fenlefen.security.sig.ID;
import com.fenlefen.security.sig.SignatureException;
import com.fenlefen.security.sig.TemplateParameters;
import com.fenlefen.security.sig.TemplateSignature;
import com.fenlefen.security.sig.XMLSignatureGenerator;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A SAML protocol response being made: its id, status and assertions, written
 * by the formatter of its SAML version and carried in a SOAP envelope.
 */
public class Response
{
	private final SamlFormatterBase formatter;
	private final Document document;
	private final Map<String, Object> data = new HashMap<String, Object>();
	/**
	 * Kept in step with assertions: element i belongs to assertion i, and signEmbeddedAssertions
	 * pairs them by index.
	 */
	private final ArrayList<Element> assertionElements = new ArrayList<Element>();
	private final List<Assertion> assertions = new ArrayList<Assertion>();
	/**
	 * 11 means SOAP 1.1; see getProtocol.
	 */
	private int soapVersion = 11;

	Response(SamlFormatterBase formatter, Document document) throws FenlefenException
	{
		this.formatter = formatter;
		this.document = document;
		// No PROTOCOL_ID is set here; the response has none until setResponseID is called.
		data.put(Request.PROTOCOL_TIME, DateUtility.getZuluString(0));
		data.put(Request.MAJOR_VERSION, "2.0");
		// By reference, so assertions added later are part of the samlp message the formatter
		// writes.
		data.put(Request.RESPONSE_ASSERTION, assertionElements);
	}

	public void setResponseID(String id)
	{
		data.put(Request.PROTOCOL_ID, id);
	}

	/** @param soapVersion 11 or 12: the SOAP version of the envelope that {@link #getProtocol} makes */
	public void setSoapVersion(int soapVersion)
	{
		this.soapVersion = soapVersion;
	}

	public void setInResponseTo(String requestId)
	{
		data.put(Request.IN_RESPONSE_TO, requestId);
	}

	public void setStatusCode(String code)
	{
		data.put(Request.STATUS_CODE, code);
	}

	/** The document the response and its assertions are made in. */
	public Document getDocument()
	{
		return document;
	}

	public SamlFormatterBase getSamlFormatter()
	{
		return formatter;
	}

	/**
	 * Adds an assertion made in this response's document.
	 *
	 * @param type the assertion's type (see {@link Assertion#getAssertionType})
	 */
	public void addAssertion(Element assertion, Assertion assertionObj, int type)
	{
		// Both lists grow together to keep their indexes aligned.
		assertionElements.add(assertion);
		assertions.add(assertionObj);
	}

	/** @return the samlp:Response element */
	public Element getSAMLPMessage()
	{
		return formatter.getSamlpQueryResponse(data);
	}

	/** Puts the samlp message in the Body of a SOAP envelope, the document element of this response's document. */
	public Document getProtocol(Element samlpMessage)
	{
		// Any value other than 12 gives the SOAP 1.1 namespace.
		String ns = soapVersion == 12 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
		Element envelope = document.createElementNS(ns, "soap:Envelope");
		// Declares the soap prefix explicitly, so it is bound even when the tree is written
		// without namespace fix-up.
		envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:soap", ns);
		Element body = document.createElementNS(ns, "soap:Body");
		envelope.appendChild(body);
		// samlpMessage must belong to this document, or DOM refuses the append.
		body.appendChild(samlpMessage);
		// The document must have no document element yet; a second call adds a second root, which
		// DOM refuses.
		document.appendChild(envelope);
		return document;
	}

	/** Signs each assertion of the response (enveloped), with a signature from the template inserted into it. */
	public void signEmbeddedAssertions(PrivateKey key, Response response, TemplateSignature template, TemplateParameters params)
		throws SignatureException
	{
		for (int i = 0; i < response.assertionElements.size(); i++) {
			Element assertionEle = response.assertionElements.get(i);
			Assertion assertion = response.assertions.get(i);
			String idField = assertion.formatter.getAssertionIdFieldName();
			// The template's reference is built from the assertion's own ID attribute value, so it
			// points at this assertion.
			Element signature = template.generate(response.document, assertionEle.getAttribute(idField));
			assertion.formatter.insertAssertionSignature(signature, assertionEle, false);
			// The ID attribute has no namespace, so the reference "#value" resolves to this
			// assertion. Each assertion is signed in turn.
			XMLSignatureGenerator.sign(key, null, response.document, signature, null, Arrays.asList(new ID[] { new ID(null, idField) }),
				null, 0);
		}
	}
}
