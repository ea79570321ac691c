package com.fenlefen.security.sig;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.util.List;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Makes XML signatures (Apache Santuario) in the place of signature templates. */
public class XMLSignatureGenerator
{
	static {
		// Santuario must be initialized before XMLSignature or Transforms are used; this runs once
		// per class load.
		Init.init();
	}

	/**
	 * Replaces the template with the signature of the token it was made for: a
	 * reference to "#id" (exclusive c14n, after the enveloped-signature transform
	 * if the template asks for it), SHA-256 digests, RSA or ECDSA with SHA-256, and
	 * a KeyInfo with the template's certificate and key name and the given chain.
	 *
	 * @param chain more certificates for the KeyInfo, or null
	 * @param baseURI the document's base URI, or null
	 * @param ids the attributes that hold element ids in the document
	 * @param signatureMethod the signature algorithm URI, or null for one that fits the key
	 * @param flags no flags are defined; pass 0
	 */
	public static void sign(PrivateKey key, X509Certificate[] chain, Document doc, Element template, String baseURI, List<ID> ids,
		String signatureMethod, int flags) throws SignatureException
	{
		// This consumes the template's parameters, whether or not signing then succeeds.
		TemplateParameters p = TemplateSignature.parametersOf(template);
		if (p == null)
			throw new SignatureException("not a signature template: " + template.getNodeName(), null);
		try {
			// A DOM does not know ID attributes without a schema. Marking every element's listed
			// attributes as IDs lets the "#id" reference resolve. The whole document is scanned on
			// each call.
			NodeList all = doc.getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) {
				Element e = (Element)all.item(i);
				for (ID id : ids)
					if (e.hasAttributeNS(id.namespace, id.localName))
						e.setIdAttributeNS(id.namespace, id.localName, true);
			}
			// An EC key gets ECDSA-SHA256; any other key gets RSA-SHA256.
			if (signatureMethod == null)
				signatureMethod = key instanceof ECPrivateKey ? XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA256
					: XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256;
			XMLSignature sig = new XMLSignature(doc, baseURI == null ? "" : baseURI, signatureMethod,
				Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
			// The signature must be in the tree before signing, so the enveloped transform and
			// namespace context see it in place. The template must have a parent.
			template.getParentNode().replaceChild(sig.getElement(), template);
			Transforms transforms = new Transforms(doc);
			// The enveloped transform has to come before canonicalization.
			if (p.enveloped)
				transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
			// The SHA-256 digest URI is defined in the XML Encryption namespace.
			sig.addDocument("#" + p.tokenId, transforms, "http://www.w3.org/2001/04/xmlenc#sha256");
			if (p.certificate != null)
				sig.addKeyInfo(p.certificate);
			if (chain != null)
				for (X509Certificate c : chain)
					sig.addKeyInfo(c);
			// A KeyName is added only when a name is given and the mask asks for it.
			if (p.keyInfoFormat.keyNameValueStr != null && (p.keyInfoFormat.publicKeyInfoMask & KeyInfoFormat.KEY_NAME) != 0)
				sig.getKeyInfo().addKeyName(p.keyInfoFormat.keyNameValueStr);
			sig.sign(key);
		} catch (Exception e) {
			// Every failure, including DOM errors, comes out as a SignatureException naming the
			// token.
			throw new SignatureException("cannot sign #" + p.tokenId + ": " + e.getMessage(), e);
		}
	}
}
