/*
 * Checks certificate chains against a caller-supplied set of trusted certificates. Each
 * certificate must be within its validity dates and signed by the one after it. Each issuer must
 * be a CA unless it is itself trusted. The chain passes once any of its certificates equals a
 * trusted one. An empty chain always fails. authType is ignored.
 */
package com.fenlefen.security;

import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.X509TrustManager;

public class MinimalTrustManager implements X509TrustManager {

	/**
	 * The constructor holds the caller's collection by reference, so later changes to it affect
	 * trust decisions.
	 */
	private Collection<X509Certificate> trustedCerts;

	public MinimalTrustManager(Collection<X509Certificate> trustedCerts) {
		this.trustedCerts = trustedCerts;
	}

	@Override
	public X509Certificate [] getAcceptedIssuers() {
		return trustedCerts.toArray(new X509Certificate[trustedCerts.size()]);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		checkTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		checkTrusted(chain, authType);
	}


	public void checkTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// each certificate must be valid and signed by the next one on the chain
		for (int i = 0; i < chain.length - 1; i++) {
			X509Certificate subject = chain[i];
			X509Certificate issuer = chain[i+1];
			subject.checkValidity();
			// getBasicConstraints returns -1 for a non-CA certificate. For a chain of leaf,
			// intermediate and root, the loop checks the leaf against the intermediate and the
			// intermediate against the root, but never verifies the root's own signature.
			if (issuer.getBasicConstraints() < 0 && !trustedCerts.contains(issuer)) {
				throw new CertificateException("issuer is not a certificate authority");
			}
			try {
				subject.verify(issuer.getPublicKey());
			} catch (GeneralSecurityException gse) {
				throw new CertificateException("failed to verify cert", gse);
			}
		}
		if (chain.length > 0) {
			// The loop stops one short of the end, so the last certificate's dates are checked
			// here.
			chain[chain.length - 1].checkValidity();
		}
		// A trusted certificate at any position in the chain is enough.
		for (X509Certificate candidateCert : chain) {
			for (X509Certificate trustedCert : trustedCerts) {
				if (candidateCert.equals(trustedCert)) {
					Trace.debug("server certificate is trusted");
					return;
				}
			}
		}
		throw new CertificateException("No trusted certificate on chain");
	}

}
