/*
 * Builds the dsig:KeyValue element of an RSA, DSA or EC public key. RSA and DSA numbers are
 * written as ds:CryptoBinary text. EC keys get the curve OID and point from the key's X.509
 * encoding. With readableFormat, newline-and-space text nodes go between elements, starting from
 * the given indent.
 */
package com.fenlefen.security.sig;

import com.fenlefen.common.base64.Encoder;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The KeyValue element of an XML signature's KeyInfo (XML-Signature 4.4.2, and
 * ECKeyValue of XML-Signature 1.1) for an RSA, DSA or EC public key.
 */
public class TemplateKeyValue
{
	private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
	private static final String DSIG11 = "http://www.w3.org/2009/xmldsig11#";

	private final PublicKey key;
	private final boolean readableFormat;
	private final int indent;

	/**
	 * Only TemplateKeyValueFactory calls this, and it admits only RSA, DSA and EC keys, so the
	 * last branch of generateTemplate can cast to ECPublicKey.
	 */
	TemplateKeyValue(PublicKey key, boolean readableFormat, int indent)
	{
		this.key = key;
		this.readableFormat = readableFormat;
		this.indent = indent;
	}

	public Element generateTemplate(Document doc)
	{
		Element keyValue = doc.createElementNS(DSIG, "dsig:KeyValue");
		Element value;
		if (key instanceof RSAPublicKey) {
			RSAPublicKey rsa = (RSAPublicKey)key;
			value = doc.createElementNS(DSIG, "dsig:RSAKeyValue");
			add(doc, value, DSIG, "dsig:Modulus", crypto(rsa.getModulus()), 2);
			add(doc, value, DSIG, "dsig:Exponent", crypto(rsa.getPublicExponent()), 2);
		} else if (key instanceof DSAPublicKey) {
			DSAPublicKey dsa = (DSAPublicKey)key;
			DSAParams p = dsa.getParams();
			value = doc.createElementNS(DSIG, "dsig:DSAKeyValue");
			add(doc, value, DSIG, "dsig:P", crypto(p.getP()), 2);
			add(doc, value, DSIG, "dsig:Q", crypto(p.getQ()), 2);
			add(doc, value, DSIG, "dsig:G", crypto(p.getG()), 2);
			add(doc, value, DSIG, "dsig:Y", crypto(dsa.getY()), 2);
		} else {
			// the curve's OID and the uncompressed point, as the key's X.509 encoding holds them
			SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(((ECPublicKey)key).getEncoded());
			value = doc.createElementNS(DSIG11, "dsig11:ECKeyValue");
			value.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dsig11", DSIG11);
			Element curve = add(doc, value, DSIG11, "dsig11:NamedCurve", null, 2);
			// For a named curve, the algorithm parameters are the curve's object identifier, whose
			// text is its dotted number form.
			curve.setAttributeNS(null, "URI", "urn:oid:" + info.getAlgorithm().getParameters());
			add(doc, value, DSIG11, "dsig11:PublicKey", Encoder.encodeNoLineBreaks(info.getPublicKeyData().getBytes()), 2);
		}
		// These calls set the closing indentation. With indent 4, the value's children stand at 8
		// spaces, the value's start tag at 6, and the closing KeyValue tag at 4.
		newline(doc, value, 1);
		newline(doc, keyValue, 1);
		keyValue.appendChild(value);
		newline(doc, keyValue, 0);
		return keyValue;
	}

	private Element add(Document doc, Element parent, String ns, String name, String text, int depth)
	{
		newline(doc, parent, depth);
		Element e = doc.createElementNS(ns, name);
		if (text != null)
			e.appendChild(doc.createTextNode(text));
		parent.appendChild(e);
		return e;
	}

	private void newline(Document doc, Element parent, int depth)
	{
		// When not readable, no text nodes are added at all, so the elements sit directly against
		// each other.
		if (!readableFormat)
			return;
		// With indent 4 and depth 2, this gives "\n" followed by 8 spaces.
		StringBuffer sb = new StringBuffer("\n");
		for (int i = 0; i < indent + 2 * depth; i++)
			sb.append(' ');
		parent.appendChild(doc.createTextNode(sb.toString()));
	}

	/** ds:CryptoBinary: the big-endian bytes without leading zeros, base64 encoded */
	private static String crypto(BigInteger i)
	{
		byte[] b = i.toByteArray();
		// toByteArray is two's complement and adds a zero byte when the top bit is set: 255 gives
		// {0x00,0xFF}, trimmed to {0xFF}, "/w==". Zero itself stays one byte, "AA==".
		if (b.length > 1 && b[0] == 0) {
			byte[] t = new byte[b.length - 1];
			System.arraycopy(b, 1, t, 0, t.length);
			b = t;
		}
		return Encoder.encodeNoLineBreaks(b);
	}
}
