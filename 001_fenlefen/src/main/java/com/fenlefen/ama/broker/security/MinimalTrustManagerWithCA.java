/*
 * Builds an in-memory key store holding the given CA certificates as trust anchors. It asks the
 * PKIX trust manager factory for an X509 trust manager over that store and hands every client and
 * server chain check to it.
 */
package com.fenlefen.ama.broker.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Trusts the peers whose certificate chains lead to one of the given CA certificates (PKIX). */
public class MinimalTrustManagerWithCA implements X509TrustManager {
	private final X509Certificate[] cas;
	private final X509TrustManager pkix;

	public MinimalTrustManagerWithCA(X509Certificate[] cas) throws GeneralSecurityException {
		this.cas = cas.clone();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try {
			// Loading with null input makes the key store empty and ready, since entries cannot be
			// set before a load.
			ks.load(null, null);
		} catch (java.io.IOException e) {
			throw new GeneralSecurityException(e);
		}
		for (int i = 0; i < cas.length; i++) {
			ks.setCertificateEntry("ca" + i, cas[i]);
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(ks);
		X509TrustManager found = null;
		// If several X509 trust managers come back, the last one found is kept.
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				found = (X509TrustManager) tm;
			}
		}
		pkix = found;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		pkix.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		pkix.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return cas.clone();
	}
}
