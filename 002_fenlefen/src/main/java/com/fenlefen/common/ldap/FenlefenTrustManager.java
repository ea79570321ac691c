/*
 * Adapts the SSLTrustManager singleton to the JSSE X509TrustManager interface. Each check throws a
 * bare CertificateException when the singleton rejects the chain, and the accepted issuers come
 * from that singleton.
 */
package com.fenlefen.common.ldap;

import com.fenlefen.common.FenlefenException;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class FenlefenTrustManager implements X509TrustManager {

	private SSLTrustManager manager;

	public FenlefenTrustManager() throws FenlefenException {
		manager = SSLTrustManager.getInstance();
	}

	public boolean isServerTrusted(X509Certificate[] chain) {
		return manager.isServerTrusted(chain);
	}

	/**
	 * authType is not consulted, so trust depends only on the chain.
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType)
	throws CertificateException {
		if (!isServerTrusted(chain)) {
			throw new CertificateException();
		}
	}

	public boolean isClientTrusted(X509Certificate[] chain) {
		return manager.isClientTrusted(chain);
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType)
	throws CertificateException {
		// Client chains go through isServerTrusted, but in SSLTrustManager both checks call the
		// same chain test, so the result equals isClientTrusted.
		if (!isServerTrusted(chain)) {
			throw new CertificateException();
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return manager.getAcceptedIssuers();
	}
}
