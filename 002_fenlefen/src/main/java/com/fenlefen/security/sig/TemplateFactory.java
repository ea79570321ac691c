/*
 * Makes empty ds:Signature templates for SAML tokens and places them in the document.
 * TemplateSignature.create stores the parameters against each template element, so
 * XMLSignatureGenerator.sign can later find them and put the real signature in its place. A
 * template goes either inside the token, through the samlp message's formatter, or into a
 * WS-Security block in the SOAP header of the document's envelope. The header and the block are
 * made when missing.
 */
package com.fenlefen.security.sig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Makes the signature templates of SAML tokens. */
public class TemplateFactory
{
	/**
	 * The returned object keeps these parameters, and its generate copies only the signing fields
	 * into new parameters for each token it is asked to sign.
	 */
	public static TemplateSignature createSamlSignatureTemplate(TemplateParameters params)
	{
		return new TemplateSignature(params);
	}

	/**
	 * Makes the template of the signature of params.tokenEle and inserts it: inside
	 * the samlp message (params.insideToken), else in the WS-Security block of the
	 * SOAP header for params.wsseActor (made if missing).
	 */
	public static Element generateAndInsertSamlSignatureTemplate(Document doc, TemplateParameters params)
	{
		Element template = TemplateSignature.create(doc, params);
		if (params.insideToken) {
			params.samlpMessage.getSamlFormatter().insertSamlpResponseSignature(template, params.tokenEle);
			return template;
		}
		// The document element is taken to be the SOAP envelope, as Response.getProtocol builds
		// it, and its namespace tells SOAP 1.1 from SOAP 1.2.
		Element envelope = doc.getDocumentElement();
		String soap = envelope.getNamespaceURI();
		Element header = null;
		for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && "Header".equals(n.getLocalName()) && soap.equals(n.getNamespaceURI()))
				header = (Element)n;
		if (header == null) {
			// The new header takes the envelope's prefix and goes first, because a SOAP Header
			// must come before the Body.
			header = doc.createElementNS(soap, envelope.getPrefix() == null ? "Header" : envelope.getPrefix() + ":Header");
			envelope.insertBefore(header, envelope.getFirstChild());
		}
		Element block = null;
		String actorName = "http://www.w3.org/2003/05/soap-envelope".equals(soap) ? "role" : "actor";
		for (Node n = header.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "Security".equals(n.getLocalName()) && params.wsseUri.equals(n.getNamespaceURI())) {
				String actor = ((Element)n).getAttributeNS(soap, actorName);
				// A missing actor attribute reads as "", so a null wsseActor matches only a block
				// with no actor; the loop does not stop, so the last match wins.
				if (params.wsseActor == null ? actor.length() == 0 : params.wsseActor.equals(actor))
					block = (Element)n;
			}
		}
		if (block == null) {
			block = doc.createElementNS(params.wsseUri, "wsse:Security");
			block.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsse", params.wsseUri);
			// An empty actor writes no attribute, which the null-actor lookup above then matches.
			if (params.wsseActor != null && params.wsseActor.length() > 0)
				block.setAttributeNS(soap, header.getPrefix() == null ? actorName : header.getPrefix() + ":" + actorName, params.wsseActor);
			header.appendChild(block);
		}
		block.appendChild(template);
		return template;
	}
}
