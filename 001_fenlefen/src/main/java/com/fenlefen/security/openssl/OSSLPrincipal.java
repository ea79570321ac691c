package com.fenlefen.security.openssl;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name, as the certificates of the "Fenlefen" provider give
 * their subject and issuer. Two names are equal when their canonical forms are
 * (RFC 5280 7.1: case and string types do not matter). The name reads as the JDK's
 * certificate names do ("CN=Duke, O=Sun").
 */
public class OSSLPrincipal implements Principal {
	private final X500Principal name;
	private final String canonical;

	/** @param encoded the DER encoding of the name */
	public OSSLPrincipal(byte[] encoded) {
		name = new X500Principal(encoded);
		// The canonical form is computed once. equals and hashCode both use it, which keeps them
		// consistent.
		canonical = name.getName(X500Principal.CANONICAL);
	}

	@Override
	public String getName() {
		return name.toString();
	}

	@Override
	public boolean equals(Object o) {
		// A name is equal only to another OSSLPrincipal, never to an X500Principal of the same
		// name.
		return o instanceof OSSLPrincipal && canonical.equals(((OSSLPrincipal) o).canonical);
	}

	@Override
	public int hashCode() {
		return canonical.hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
