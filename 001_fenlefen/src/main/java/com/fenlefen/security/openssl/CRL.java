/*
 * Wraps a certificate revocation list that another factory has parsed, and answers each query by
 * passing it to that list. getIssuerDN is the only exception: it turns the issuer's DER encoding
 * into an OSSLPrincipal. The constructor is package-private, so only code in this package can wrap
 * a list, and OpenSSLProvider's factory does. Because getEncoded is delegated, the equals and
 * hashCode that X509CRL inherits compare the wrapped list's encoding, so a wrapper equals a JDK
 * list with the same bytes.
 */
package com.fenlefen.security.openssl;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate revocation list of the "Fenlefen" provider: its issuer is an
 * {@link OSSLPrincipal}. The rest is the JDK's CRL.
 */
public class CRL extends X509CRL {
	/**
	 * The parsed list, set once, so every answer below comes from the same encoding.
	 */
	private final X509CRL crl;

	CRL(X509CRL crl) {
		this.crl = crl;
	}

	@Override
	public Principal getIssuerDN() {
		// Each call builds a new principal, so compare results with equals, which matches
		// canonical forms: an issuer written "CN=Duke, O=Sun" equals one written "cn=duke,o=sun".
		return new OSSLPrincipal(crl.getIssuerX500Principal().getEncoded());
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		// The JDK principal stays available unchanged for callers that need X500Principal methods.
		return crl.getIssuerX500Principal();
	}

	@Override
	public boolean isRevoked(java.security.cert.Certificate cert) {
		// Revocation is decided by the wrapped list alone; the OSSLPrincipal issuer plays no part
		// in it.
		return crl.isRevoked(cert);
	}

	@Override
	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
		return crl.getRevokedCertificate(serialNumber);
	}

	@Override
	public X509CRLEntry getRevokedCertificate(X509Certificate certificate) {
		return crl.getRevokedCertificate(certificate);
	}

	@Override
	public Set<? extends X509CRLEntry> getRevokedCertificates() {
		return crl.getRevokedCertificates();
	}

	@Override
	public byte[] getEncoded() throws CRLException {
		return crl.getEncoded();
	}

	@Override
	public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		crl.verify(key);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		// The wrapped list looks up the named signature provider, so a missing provider surfaces
		// as its NoSuchProviderException.
		crl.verify(key, sigProvider);
	}

	@Override
	public int getVersion() {
		return crl.getVersion();
	}

	@Override
	public Date getThisUpdate() {
		return crl.getThisUpdate();
	}

	@Override
	public Date getNextUpdate() {
		return crl.getNextUpdate();
	}

	@Override
	public byte[] getTBSCertList() throws CRLException {
		return crl.getTBSCertList();
	}

	@Override
	public byte[] getSignature() {
		return crl.getSignature();
	}

	@Override
	public String getSigAlgName() {
		return crl.getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return crl.getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return crl.getSigAlgParams();
	}

	@Override
	public String toString() {
		return crl.toString();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return crl.hasUnsupportedCriticalExtension();
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return crl.getCriticalExtensionOIDs();
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return crl.getNonCriticalExtensionOIDs();
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return crl.getExtensionValue(oid);
	}
}
