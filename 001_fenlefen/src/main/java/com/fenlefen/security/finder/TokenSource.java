package com.fenlefen.security.finder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Where a token finder looks: an element (e.g. a ds:KeyInfo or a
 * wsse:SecurityTokenReference) of a document.
 */
public class TokenSource {
	/** the document that holds the tokens that references name */
	public Document dom;
	/** the element to look under */
	public Element parentEle;
	/** "#ASSERTION" when the token sought is a SAML assertion, or null */
	public String valueTypeContext;
}
