package com.fenlefen.security.finder;

import com.fenlefen.common.util.XMLUtil;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds the token that a WS-Security SecurityTokenReference names: the element its
 * wsse:Reference URI "#id" names, the assertion its wsse:KeyIdentifier names by ID,
 * or the token in its wsse:Embedded.
 */
public class StrTokenFinder {

	/** @return the token element, or null if the reference names none of the document */
	public Object findToken(TokenSource source) {
		// The first Reference, KeyIdentifier or Embedded child decides the result; later children
		// are never looked at.
		for (Node n = source.parentEle.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			String name = e.getLocalName();
			if ("Reference".equals(name)) {
				String uri = e.getAttribute("URI");
				// Only a same-document "#id" reference is followed. Any other URI gives null, even
				// if later children could name a token.
				return uri.startsWith("#") ? findById(source.parentEle, uri.substring(1), "Id", "ID", "AssertionID") : null;
			} else if ("KeyIdentifier".equals(name)) {
				return findById(source.parentEle, XMLUtil.getElementContent(e), "AssertionID", "ID");
			} else if ("Embedded".equals(name)) {
				return XMLUtil.getFirstElementChild(e);
			}
		}
		return null;
	}

	/** @return the element of the document whose attribute of one of the local names has the value */
	static Element findById(Element within, String id, String... attrNames) {
		// The whole owner document is searched, not just the subtree under the reference. The
		// first match in document order wins.
		NodeList all = within.getOwnerDocument().getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			NamedNodeMap attrs = all.item(i).getAttributes();
			for (int j = 0; j < attrs.getLength(); j++) {
				Attr a = (Attr) attrs.item(j);
				// An attribute made without namespaces has a null local name, so its qualified
				// name is compared instead.
				String local = a.getLocalName() != null ? a.getLocalName() : a.getName();
				for (String attrName : attrNames) {
					if (attrName.equals(local) && id.equals(a.getValue())) {
						return (Element) all.item(i);
					}
				}
			}
		}
		return null;
	}
}
