package com.fenlefen.security.finder;

import java.security.cert.X509Certificate;

/** A certificate found in a message. */
public class CertToken {
	/**
	 * Public and final: read directly and set only by the constructor.
	 */
	public final X509Certificate certificate;

	public CertToken(X509Certificate certificate) {
		this.certificate = certificate;
	}
}
