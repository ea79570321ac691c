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

/**
 * The CACertValidator validates that a certificate is signed by a CA whose 
 * certificate is held in the given certificate container. 
 */

public class CACertValidator implements Constants{
    /**
     * CA certificates looked up by distinguished name: by subject name in validate and by issuer
     * name in findCA.
     */
    private CertificateContainer certContainer = null;

    private static final String ISSUER_DN_MISSING = "Could not find the issuer's DName in the certificate.";
    private static final String NON_TRUSTED_CA = "The certificate issuer is not a trusted CA: ";    

    public CACertValidator(CertificateContainer certs){
        certContainer = certs;
    }

    /**
     * Takes a user certificate as a parameter. It will find the corresponding CA certificate in the 
     * certstore and will verify that the user certificate was signed by that CA. 
     * @param cert A user certificate to be validated against the CA.
     * @return True if the certificate exists in the certstore and is valid.
     */
    public boolean validate(X509Certificate cert){
        // Any exception is logged and reported as false instead of propagating. This includes the
        // CertificateException that findCA throws for an unknown issuer or an expired CA.
        try{
            Trace.debug("Validate the certificate: " + cert.getSubjectDN().getName());
            // A certificate of another implementation is parsed again from its encoding through
            // the default factory, so the checks below run on a Certificate instance.
            if(!(cert instanceof Certificate)){
                cert = (X509Certificate)CertFactories.defaultFactory.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
            }
            cert.checkValidity();
            Principal subject = cert.getSubjectDN();
            X509Certificate scert = (X509Certificate)certContainer.getCertificate(subject);
            // A certificate stored in the container under its own subject name, and equal to it,
            // is accepted with no issuer lookup or signature check.
            if (cert.equals(scert))
                return true;

            X509Certificate cacert = findCA(cert);
            if ( cacert == null)
                return false; 
            // Verify the CA is trusted.  
            cacert.checkValidity();

            // Now verify the certificate was signed by the CA: 
            // 
            cert.verify(cacert.getPublicKey());

            return true;
        }catch(Exception e){
            Trace.error(e.getMessage());
            return false;
        }
    }

    /**
     * Takes a user certificate as a parameter. It will find the corresponding CA certificate in the 
     * certstore and will verify that the user certificate was signed by that CA. 
     * @param cert A user certificate to be validated against the CA.
     * @return The CA certificate that signed the given certificate.
     */
    public X509Certificate getTrustedCA(X509Certificate cert) throws CertificateException, InvalidKeyException, NoSuchAlgorithmException, SignatureException{
        // Will throw a CertificateException if the certificate has expired. 
        cert.checkValidity();
        // Get the CA cert.  This will throw a CertificateException if there is no cert. 
        X509Certificate cacert = (X509Certificate) findCA(cert);
        // Will throw a CertificateException if the CA certificate has expired. 
        cacert.checkValidity();
        // Now verify the certificate was signed by the CA. Should be no exceptions if this succeeds.  
        try{
            // verify throws SignatureException when the certificate was not signed with this CA's
            // key. NoSuchProviderException is turned into an Error, so it never reaches the caller
            // as a checked exception.
            cert.verify(cacert.getPublicKey());
        }catch(NoSuchProviderException nspe){
            // Should never happen
            throw new Error(nspe);
        } 

        return cacert;
    }


    /*
     * Return the CA certificate.  This throws exceptions for a variety of reasons, 
     * one of which is that the existence of the CA is checked.
     */
    public X509Certificate findCA(X509Certificate cert) throws CertificateException {

        // Same conversion as in validate, because findCA is public and may be called directly.
        if(!(cert instanceof Certificate))
            cert = (X509Certificate)CertFactories.defaultFactory.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));

        Trace.debug("findCA of certificate: " + cert.getSubjectDN().getName());
        Principal issuer = cert.getIssuerDN();
        if(issuer == null)
            throw new CertificateException(ISSUER_DN_MISSING);

        Trace.debug("findCA: " + issuer.getName()); 

        // The CA is matched by issuer name only; the signature check is left to the callers.
        X509Certificate cacert = certContainer.getCertificate(issuer);
        if(cacert == null)
            throw new CertificateException(NON_TRUSTED_CA + issuer.getName());
        // Will throw a CertificateException if the CA certificate has expired.
        cacert.checkValidity();

        return cacert;
    }
}
