package com.fenlefen.common.util;

import com.fenlefen.common.base64.Decoder;
import com.fenlefen.security.CertFactories;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * The CRLValidator is able to validate the provided X509Certificate against a Certificate Revocation List
 * in the form of a X509CRL.
 */

public class CRLValidator{
    /**
     * Issuer trust is computed once in the constructor and kept in the second field, so later
     * changes to the store do not affect it.
     */
    X509CRL x509crl = null;    
    boolean isIssuerOfCRLTrusted;
    /**
     *
     * @param crlData - Base64 encoded CRL data
     * @throws GeneralSecurityException
     */
    public CRLValidator(CertStore store, String crlData) throws GeneralSecurityException{
        // crlData is Base64 text and is decoded to bytes before parsing.
        this(store, loadCRL(Decoder.decode(crlData)));
    }

    /**
     *
     * @param crlData - CRL byte array data
     * @throws GeneralSecurityException
     */
    public CRLValidator(CertStore store, byte[] crlData) throws GeneralSecurityException{
        this(store, loadCRL(crlData));
    }
    
    /**
     * Construct a CRL validator for a given X509CRL, this will check to see that the issuer of the X509CRL is
     * also one that is trusted.
     * @param store CertStore where CA certificates are stored so that the CRL issuer can be check for trust.
     * @param x509crl - CRL in the form of a X509CRL
     */
    public CRLValidator(CertStore store, X509CRL x509crl) throws GeneralSecurityException{
        this.x509crl = x509crl;
        isIssuerOfCRLTrusted = isIssuerOfCRLTrusted(store);
    }
    
    /**
     * Check to see if the CA that has signed this certificate revocation list is one that is trusted by looking for
     * its certificate in the CertStore.
     * @param store CertStore holding the CA certificates
     * @return true if the CRL is signed by a CA found in the store
     */
    private boolean isIssuerOfCRLTrusted(CertStore store){
        Trace.debug("Checking to see if issuer of CRL is trusted");
        if(store == null){
            Trace.error("No certstore provide to check if issuer of CRL is trusted");
            return false;
        }
        Principal crlIssuer = x509crl.getIssuerDN();
        
        Trace.debug("Looking up certstore for the CRL issuer: " + crlIssuer.getName());
        // Trust needs both a certificate under the CRL's issuer name and a CRL signature that
        // verifies with its key. A null store, a missing certificate or any verify failure all
        // give false.
        X509Certificate cert = store.getCertificate(crlIssuer);
        if(cert != null){
            try{
                Trace.debug("Verifiying CRL is signed by public key of certificate stored in certstore");
                x509crl.verify(cert.getPublicKey());
                Trace.debug("CRL issuer '" + crlIssuer.getName() + "' verified");
                return true;
            }catch(Exception ex){
                Trace.error("error verifiying CRL", ex);
            }
        }else{
            Trace.error("Unable to find the issuer of the CRL in the certstore: " + crlIssuer.getName());
        }
        Trace.error("CRL signed by untrusted CA: will not be trusted");
        return false;
    }

    /**
     * Throws a GeneralSecurityException subtype when the default CRL factory cannot read the
     * bytes.
     */
    public static X509CRL loadCRL(byte[] crlData) throws GeneralSecurityException{
        ByteArrayInputStream data = new ByteArrayInputStream(crlData);
        return (X509CRL) CertFactories.defaultCRLFactory.generateCRL(data);
    }

    /**
     * Fails closed. Any check that cannot be passed reports true: no CRL, an untrusted CRL issuer,
     * a certificate outside its validity period, or an issuer missing from the store. False means
     * only that all checks passed and the CRL does not list the certificate.
     */
    public boolean isRevoked(X509Certificate certificate, CertStore store) throws CertificateException{
        if(x509crl == null){
            Trace.error("X509CRL is not configured, unable to validate cert against CRL");
            return true;
        }
        if(!isIssuerOfCRLTrusted){
            Trace.error("The issuer of the CRL is not trusted");
            return true;
        }
        if(!checkValidity(certificate)){
            return true;
        }
        
        Principal issuer = certificate.getIssuerDN();
        Trace.debug("Looking up the CA '" + issuer + "' in the CA certstore");
        // This store may differ from the one given to the constructor. Only the presence of the
        // issuer's certificate is checked here, not a signature.
        X509Certificate cacert = store.getCertificate(issuer);
        if(cacert == null){
            Trace.error("The issuer of the certificate is not in the cert store, issuer is " + issuer.getName());
            return true;
        }
        if(x509crl.isRevoked(certificate)){
            Trace.error("Certificate for user " + certificate.getSubjectDN().getName() + " has been revoked");
            return true;
        }
        return false;
    }

    /**
     * Returns false, after logging, both for an expired certificate and for one not yet valid.
     */
    private boolean checkValidity(X509Certificate cert){
        try{
            cert.checkValidity();
            return true;
        }catch(CertificateExpiredException e){
            String error = e.getMessage();
            // Strips the "NotAfter:" label from the exception message. When there is no message,
            // the certificate's own end date is logged instead.
            if(error != null){
                error = StringUtil.replace(error,"NotAfter:", "");
            }else{
                error = cert.getNotAfter().toString();
            }
            Trace.error("Certificate has expired,not valid after: " + error);
        }catch(CertificateNotYetValidException e){
            Trace.error("Certificate not valid, Reason: " + e.getMessage());
        }
        return false;
    }
}
