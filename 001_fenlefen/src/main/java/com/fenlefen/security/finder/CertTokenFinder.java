/*
 * Scans the key info's direct element children in order and returns the first certificate found.
 * For ds:X509Data, this is its first X509Certificate child. For a SecurityTokenReference, it is an
 * X.509 KeyIdentifier's content, or else the BinarySecurityToken that StrTokenFinder resolves.
 * Elements are matched by local name only.
 */
package com.fenlefen.security.finder;

import com.fenlefen.common.util.XMLUtil;
import com.fenlefen.store.cert.CertStore;

import java.security.cert.CertificateException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Finds the certificate that a ds:KeyInfo carries: in ds:X509Data/ds:X509Certificate,
 * or in the wsse:BinarySecurityToken (or the X.509 wsse:KeyIdentifier) that its
 * wsse:SecurityTokenReference names.
 */
public class CertTokenFinder {

	/** @return the {@link CertToken}, or null if the key info carries no certificate */
	public Object findToken(TokenSource source) throws CertificateException {
		for (Node n = source.parentEle.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			if ("X509Data".equals(e.getLocalName())) {
				for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
					// If an X509Data has no X509Certificate child, the scan goes on with the next
					// sibling.
					if ("X509Certificate".equals(c.getLocalName())) {
						return new CertToken(CertStore.decodeCert(XMLUtil.getElementContent((Element) c)));
					}
				}
			} else if ("SecurityTokenReference".equals(e.getLocalName())) {
				Element keyId = child(e, "KeyIdentifier");
				// getAttribute gives an empty string when ValueType is absent, so such a
				// KeyIdentifier is not taken as a certificate.
				if (keyId != null && keyId.getAttribute("ValueType").endsWith("#X509v3")) {
					return new CertToken(CertStore.decodeCert(XMLUtil.getElementContent(keyId)));
				}
				TokenSource str = new TokenSource();
				str.dom = source.dom;
				str.parentEle = e;
				// The reference is resolved within the same document; a token of any other kind is
				// ignored.
				Object token = new StrTokenFinder().findToken(str);
				if (token instanceof Element && "BinarySecurityToken".equals(((Element) token).getLocalName())) {
					return new CertToken(CertStore.decodeCert(XMLUtil.getElementContent((Element) token)));
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first direct child element with that local name, or null.
	 */
	private static Element child(Element parent, String localName) {
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element && localName.equals(c.getLocalName())) {
				return (Element) c;
			}
		}
		return null;
	}
}
