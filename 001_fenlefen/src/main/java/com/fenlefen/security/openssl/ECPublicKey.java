package com.fenlefen.security.openssl;

import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * An elliptic curve public key of a certificate of the "Fenlefen" provider; it
 * names its curve.
 */
public class ECPublicKey implements java.security.interfaces.ECPublicKey {
	private static final long serialVersionUID = 1L;

	private final java.security.interfaces.ECPublicKey key;
	private final ObjectID name;

	/**
	 * The curve is read once, here. A key whose encoding is not a SubjectPublicKeyInfo fails at
	 * construction.
	 */
	ECPublicKey(java.security.interfaces.ECPublicKey key) {
		this.key = key;
		// The algorithm parameters are an object identifier for a named curve. Explicit curve
		// parameters are some other ASN.1 type, and then name stays null.
		ASN1Encodable curve = SubjectPublicKeyInfo.getInstance(key.getEncoded()).getAlgorithm().getParameters();
		name = curve instanceof ASN1ObjectIdentifier ? new ObjectID(((ASN1ObjectIdentifier) curve).getId()) : null;
	}

	/** @return the identifier of the named curve, or null if the key gives the curve's parameters explicitly */
	public ObjectID getName() {
		return name;
	}

	@Override
	public ECPoint getW() {
		return key.getW();
	}

	@Override
	public ECParameterSpec getParams() {
		return key.getParams();
	}

	@Override
	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	@Override
	public String getFormat() {
		return key.getFormat();
	}

	@Override
	public byte[] getEncoded() {
		// This is the wrapped key's encoding, unchanged.
		return key.getEncoded();
	}

	@Override
	public String toString() {
		return key.toString();
	}
}
