package com.fenlefen.security.finder;

import com.fenlefen.common.xml.XPath;
import com.fenlefen.common.xml.XPathExecutor;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Finds XML signatures (ds:Signature) in a document. */
public class SignatureFinder {
	private static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

	private final XPath xpath;

	/** @param xpath selects the signature elements */
	public SignatureFinder(XPath xpath) {
		this.xpath = xpath;
	}

	/** @return the nodes the XPath selects in the document */
	public List<Node> findSignatures(Document doc) throws XPathExpressionException {
		// A new executor is made on every call, so one finder can be shared between calls.
		return new XPathExecutor(xpath).getNodes(doc);
	}

	/** @return the index-th ds:Signature child of the signed element (0 for the first), or null */
	public static Element getSignatureElement(Element signed, int index) {
		for (Node n = signed.getFirstChild(); n != null; n = n.getNextSibling()) {
			// index is counted down only once the element is a ds:Signature, so other children are
			// not counted: index 1 skips the first signature and returns the second. Only direct
			// children are searched, and a negative index never matches.
			if (n instanceof Element && "Signature".equals(n.getLocalName()) && DSIG_NS.equals(n.getNamespaceURI()) && index-- == 0) {
				return (Element) n;
			}
		}
		return null;
	}
}
