/*
 * Defines a security provider that registers one X.509 certificate factory. The factory lets the
 * JDK's X.509 factory parse each stream. It then wraps every certificate in this package's
 * Certificate and every CRL in its CRL, so callers using this provider see OSSLPrincipal names and
 * ECPublicKey curves. Certificate paths are rebuilt from the wrapped certificates by the same JDK
 * factory.
 */
package com.fenlefen.security.openssl;

import java.io.InputStream;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The security provider "Fenlefen": its X.509 certificate factory gives
 * {@link Certificate}s and {@link com.fenlefen.security.openssl.CRL}s, whose names
 * are {@link OSSLPrincipal}s. The JDK's X.509 factory reads the encodings.
 */
public class OpenSSLProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public OpenSSLProvider() {
		// "Fenlefen" is the name that CertificateFactory.getInstance("X.509", name) looks up once
		// the provider is installed.
		super("Fenlefen", "1.0", "Fenlefen X.509 certificates");
		// The provider creates the factory from its class name, which is why X509Factory is a
		// public static class with a public no-argument constructor.
		put("CertificateFactory.X.509", X509Factory.class.getName());
	}

	/** The X.509 certificate factory of the provider. */
	public static class X509Factory extends CertificateFactorySpi {
		private final CertificateFactory jdk;

		public X509Factory() throws CertificateException {
			// Takes the most preferred installed X.509 factory when the factory is built; every
			// parse below goes through it.
			jdk = CertificateFactory.getInstance("X.509");
		}

		private static Certificate wrap(java.security.cert.Certificate cert) {
			// A result that is already this package's Certificate is returned as it is, so no
			// certificate is wrapped twice; a non-X.509 result fails the cast with
			// ClassCastException.
			return cert instanceof Certificate ? (Certificate) cert : new Certificate((X509Certificate) cert);
		}

		@Override
		public java.security.cert.Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
			return wrap(jdk.generateCertificate(in));
		}

		@Override
		public Collection<? extends java.security.cert.Certificate> engineGenerateCertificates(InputStream in) throws CertificateException {
			List<Certificate> certs = new ArrayList<Certificate>();
			for (java.security.cert.Certificate cert : jdk.generateCertificates(in)) {
				certs.add(wrap(cert));
			}
			return certs;
		}

		@Override
		public CertPath engineGenerateCertPath(InputStream in, String encoding) throws CertificateException {
			List<Certificate> certs = new ArrayList<Certificate>();
			// Parses the path in the given encoding (such as "PkiPath" or "PKCS7") and wraps each
			// certificate in path order.
			for (java.security.cert.Certificate cert : jdk.generateCertPath(in, encoding).getCertificates()) {
				certs.add(wrap(cert));
			}
			// The JDK factory builds the returned path from the wrapped list, keeping that order.
			return jdk.generateCertPath(certs);
		}

		@Override
		public CRL engineGenerateCRL(InputStream in) throws CRLException {
			// The fully qualified name is needed because CRL here is the imported
			// java.security.cert.CRL; a non-X.509 result fails the cast.
			return new com.fenlefen.security.openssl.CRL((X509CRL) jdk.generateCRL(in));
		}

		@Override
		public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
			List<CRL> crls = new ArrayList<CRL>();
			for (CRL crl : jdk.generateCRLs(in)) {
				// Each CRL of the stream is wrapped in input order; the cast requires every one to
				// be an X509CRL.
				crls.add(new com.fenlefen.security.openssl.CRL((X509CRL) crl));
			}
			return crls;
		}
	}
}
