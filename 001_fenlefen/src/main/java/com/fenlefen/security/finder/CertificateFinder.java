package com.fenlefen.security.finder;

import com.fenlefen.common.crypto.CertificateContainer;
import com.fenlefen.common.util.XMLUtil;
import com.fenlefen.security.cert.PrincipalFactory;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Finds the certificate that verifies an XML signature: the one its ds:KeyInfo
 * carries ({@link CertTokenFinder}), else the one of a certificate container that
 * the key info names by ds:X509SubjectName.
 */
public class CertificateFinder {
	private static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

	/**
	 * @param certs     where to look up a certificate named by subject, or null
	 * @param doc       the document of the signature
	 * @param keyInfo   the key info to use, or null for the signature's own ds:KeyInfo
	 * @param signature the ds:Signature element
	 * @return the certificate, or null if none is found
	 */
	public CertToken getCertificate(CertificateContainer certs, Document doc, Element keyInfo, Element signature) throws CertificateException {
		if (keyInfo == null) {
			// Only the first ds:KeyInfo found under the signature is used, at any depth.
			NodeList l = signature.getElementsByTagNameNS(DSIG_NS, "KeyInfo");
			if (l.getLength() == 0) {
				return null;
			}
			keyInfo = (Element) l.item(0);
		}
		TokenSource source = new TokenSource();
		source.dom = doc;
		source.parentEle = keyInfo;
		// CertTokenFinder returns only a CertToken or null.
		CertToken token = (CertToken) new CertTokenFinder().findToken(source);
		// Without a container there is no subject lookup.
		if (token != null || certs == null) {
			return token;
		}
		// Subject names at any depth are tried in document order. The first the container knows
		// wins.
		NodeList names = keyInfo.getElementsByTagNameNS(DSIG_NS, "X509SubjectName");
		for (int i = 0; i < names.getLength(); i++) {
			X509Certificate cert = certs.getCertificate(PrincipalFactory.createPrincipal(XMLUtil.getElementContent((Element) names.item(i))));
			if (cert != null) {
				return new CertToken(cert);
			}
		}
		return null;
	}
}
