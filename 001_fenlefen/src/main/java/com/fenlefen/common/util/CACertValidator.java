/*
 * Checks X509 certificates against a container of trusted certificates. validate and getTrustedCA
 * both check the certificate's dates, call findCA to pick an issuer certificate from the container
 * by issuer DN, check the issuer's dates and verify the signature with the issuer's public key.
 * validate reports the outcome as a boolean, while getTrustedCA throws on failure and returns the
 * issuer. The container is set once in the constructor and only read afterwards.
 */
package com.fenlefen.common.util;

import com.fenlefen.common.Constants;
import com.fenlefen.common.crypto.CertificateContainer;
import com.fenlefen.security.CertFactories;
import com.fenlefen.security.openssl.Certificate;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

public class CACertValidator implements Constants
{
	private CertificateContainer certContainer = null;
	private static final String ISSUER_DN_MISSING = "Could not find the issuer's DName in the certificate.";
	private static final String NON_TRUSTED_CA = "The certificate issuer is not a trusted CA: ";

	public CACertValidator(CertificateContainer certContainer)
	{
		this.certContainer = certContainer;
	}



	public boolean validate( X509Certificate cert )
	{
		try{
			Trace.debug("Validate the certificate: " + cert.getSubjectDN().getName());
			// Re-parses the DER encoding through the default factory so the later steps work on
			// the Certificate type; findCA does the same for certificates passed to it directly.
			if(!(cert instanceof Certificate))
				cert = (X509Certificate) CertFactories.defaultFactory.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
			cert.checkValidity();
			Principal subject = cert.getSubjectDN();
			X509Certificate scert = certContainer.getCertificate(subject);
			// A certificate that is itself the container's entry for its subject is accepted
			// without a CA lookup; equals is false when that lookup gives null.
			if(cert.equals(scert))
				return true;
			X509Certificate cacert = findCA(cert);
			if(cacert == null)
				return false;
			cacert.checkValidity();
			cert.verify(cacert.getPublicKey());
			return true;
		} catch(Exception e){
		Trace.error(e.getMessage());
		return false;
		}
	}
	public X509Certificate getTrustedCA(X509Certificate cert)
		throws CertificateException, InvalidKeyException,
			NoSuchAlgorithmException, SignatureException
	{
		cert.checkValidity();
		X509Certificate cacert = findCA(cert);
		cacert.checkValidity();
		try {
			cert.verify(cacert.getPublicKey());
		} catch(NoSuchProviderException nspe) {
			// This checked provider exception is not declared by the method, so it is rethrown as
			// an Error.
			throw new Error(nspe);
		}
		return cacert;
	}
	
	public X509Certificate findCA(X509Certificate cert)
		throws CertificateException
	{
		if(!(cert instanceof Certificate))
			cert = (X509Certificate) CertFactories.defaultFactory.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));

		Trace.debug("findCA of certificate: " + cert.getSubjectDN().getName());
		Principal issuer = cert.getIssuerDN();
		if (issuer == null)
			throw new CertificateException(ISSUER_DN_MISSING);
		
		if (Trace.isDebugEnabled())
			Trace.debug("findCA: " + issuer.getName());

		// this returns a list of certificates with the same DN
		List<X509Certificate> cacerts = certContainer.getCertificates(issuer);
		
		if (cacerts == null || cacerts.isEmpty())
			throw new CertificateException(NON_TRUSTED_CA + issuer.getName());
			

		// With a single candidate only its dates are checked here; the signature is verified by
		// the callers.
		if (cacerts.size() == 1)
		{
			X509Certificate cacert = (X509Certificate)cacerts.get(0);
			// see if it is valid
			cacert.checkValidity();
			return cacert;
		}
		
		// multiple certificates are matched to the DN of the issuers.
		// check which one verifies this one.
		
		if (Trace.isDebugEnabled())
			Trace.debug("findCA: found " + cacerts.size() + " issuer certificates");

		Exception lastEx = null;
		// When several candidates share the DN, the first whose public key verifies the signature
		// wins. A failure is logged only when another candidate fails after it, and the last
		// failure becomes the cause of the thrown exception.
		for (X509Certificate cacert : cacerts)
		{
			try {
				cert.verify(cacert.getPublicKey());
			} catch (Exception ex) {
				if (lastEx != null && Trace.isVerboseEnabled())
					Trace.verbose("Error verifiying cert with fetched CA", lastEx);
				lastEx = ex;
				continue;
			}
			return cacert;
		}
		throw new CertificateException(NON_TRUSTED_CA, lastEx);
	}
}
