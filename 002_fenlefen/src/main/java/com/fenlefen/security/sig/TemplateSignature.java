package com.fenlefen.security.sig;

import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A signature template: an empty ds:Signature element that stands where the
 * signature goes, and remembers how it is to be made until
 * {@link XMLSignatureGenerator#sign} replaces it with the signature.
 */
public class TemplateSignature
{
	static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
	/**
	 * Weak keys let a template that is never signed drop its parameters. The map is static and not
	 * thread-safe, so every access is synchronized.
	 */
	private static final Map<Element, TemplateParameters> templates = new WeakHashMap<Element, TemplateParameters>();

	private final TemplateParameters params;

	TemplateSignature(TemplateParameters params)
	{
		this.params = params;
	}

	/** A template element for signing the token of the given id, not yet inserted. */
	public Element generate(Document doc, String tokenId)
	{
		// Placement fields (insideToken, wsse block, tokenEle) are not copied; the caller inserts
		// the element itself.
		TemplateParameters p = new TemplateParameters();
		p.enveloped = params.enveloped;
		p.certificate = params.certificate;
		// Shared by reference, so later changes to this format affect templates already made.
		p.keyInfoFormat = params.keyInfoFormat;
		p.samlVersion = params.samlVersion;
		p.tokenId = tokenId;
		return create(doc, p);
	}

	static Element create(Document doc, TemplateParameters p)
	{
		Element e = doc.createElementNS(DSIG, "dsig:Signature");
		synchronized (templates) {
			templates.put(e, p);
		}
		return e;
	}

	static TemplateParameters parametersOf(Element template)
	{
		synchronized (templates) {
			// Removal means a template's parameters can be taken only once; signing it a second
			// time fails.
			return templates.remove(template);
		}
	}
}
