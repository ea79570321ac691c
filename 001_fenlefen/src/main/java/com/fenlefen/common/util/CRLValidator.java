/*
 * Wraps one X509 CRL and decides whether certificates are revoked. The CRL is parsed from base64
 * text or DER bytes, or it is passed in ready-made. The constructor then looks up the CRL issuer
 * in a cert store and records once whether any certificate with that DN verifies the CRL's
 * signature. isRevoked checks that recorded result through isCRLTrusted, then the certificate's
 * dates, then the store entry for the certificate's issuer, and only then the CRL itself, treating
 * each failed step as revoked.
 */
package com.fenlefen.common.util;

import com.fenlefen.common.base64.Decoder;
import com.fenlefen.security.CertFactories;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Represents a Certificate Revocation List that can be used to check if a given certificate has been revoked.
 * You can create multiple instances of this class if you wish to use multiple CRLs from different sources. 
 *
 */
public class CRLValidator
{
    private final X509CRL x509crl;
    /**
     * Computed once at construction, so later changes to the store do not change it.
     */
    private final boolean isIssuerOfCRLTrusted;
         
    public CRLValidator(CertStore store, String crlData) throws GeneralSecurityException
    {
        // The text is base64-decoded to bytes before parsing.
        this(store, loadCRL(Decoder.decode(crlData)));
    }
    
    public CRLValidator(CertStore store, byte[] crlData) throws GeneralSecurityException
    {
        this(store, loadCRL(crlData));
    }
    
    public CRLValidator(CertStore store, X509CRL x509crl)
    {
        this.x509crl = x509crl;
        // Must run after x509crl is assigned, because the check reads that field; a null CRL or a
        // null store gives false.
        this.isIssuerOfCRLTrusted = isIssuerOfCRLTrusted(store);
    }
    
    /**
     * @return the <code>X509CRL</code> that this instance is encapsulating. 
     */
    public X509CRL getCRL()
    {
      return x509crl;
    }
    
    private boolean isIssuerOfCRLTrusted(CertStore store)
    {
      boolean debug = Trace.isDebugEnabled();
      if(debug)
      {
        Trace.debug("Checking to see if issuer of CRL is trusted");
      }
      
      if(store == null)
      {
        Trace.error("No certstore provide to check if issuer of CRL is trusted");
        return false;
      }
      if(x509crl == null)
      {
        Trace.error("CRL has not been loaded");
        return false;
      }
      
      Principal crlIssuer = x509crl.getIssuerDN();
      if(debug)
      {
        Trace.debug("Looking up certstore for the CRL issuer: " + crlIssuer.getName());
      }
      // Candidates are matched by DN only. The loop below keeps the first one whose key verifies
      // the CRL, e.g. with two certificates sharing a DN where only the second signed the CRL, the
      // first failure is remembered and the second returns true.
      List<X509Certificate> certs = store.getCertificates(crlIssuer);
      if(certs == null || certs.size() <= 0)
      {
        Trace.error("Unable to find the issuer of the CRL in the certstore: " + crlIssuer.getName());
      }
      else
      {
        if(debug)
        {
          Trace.debug("Verifiying CRL is signed by public key of certificate stored in certstore");
        }
        Exception lastEx = null;
        
        for(X509Certificate cert : certs)
        {
          try
          {
            x509crl.verify(cert.getPublicKey());
            if(debug)
            {
              Trace.debug("CRL issuer '" + crlIssuer.getName() + "' verified");
            }
            return true;
          }
          catch(Exception ex)
          {
            // Only the failure before the current one is written at verbose level; the final
            // failure is logged as an error after the loop.
            if (debug && lastEx != null)
              Trace.verbose("error verifiying CRL", lastEx);
            lastEx = ex;
          }
        }
        Trace.error("error verifiying CRL", lastEx);
      } 
      // Reached both when no issuer certificate is found and when none of them verifies the CRL.
      Trace.error("CRL signed by untrusted CA: will not be trusted");
      return false;
    }
    
    public static X509CRL loadCRL(byte[] crlData) throws GeneralSecurityException
    {
      X509CRL crl = null;
      // Only closing the stream can raise the IOException caught here; parse failures reach the
      // caller as GeneralSecurityException.
      try(ByteArrayInputStream data = new ByteArrayInputStream(crlData)) {
        crl = (X509CRL)CertFactories.defaultCRLFactory.generateCRL(data);
      } catch(IOException e) {
        Trace.error("Error closing input stream", e);
      }
      return crl;
    }
    
    /**
     * Checks to see if this CRL is setup properly. Specifically that it has been loaded and the issuer of the CRL is trusted. 
     * 
     * @return true if the CRL is loaded and the issuer of the CRL is trusted, false otherwise.
     */
    public boolean isCRLTrusted()
    {
      if(x509crl == null)
      {
        Trace.error("X509CRL is not configured, unable to validate cert against CRL");
        return false;
      }
      if(!isIssuerOfCRLTrusted)
      {
        Trace.error("The issuer of the CRL is not trusted");
        return false;
      }
      return true;
    }
    
    /**
     * Checks to see if the given certificate is in the CRL.
     * 
     * @return Returns true if the certificate has been revoked, false if it hasn't.
     */
    public boolean isRevoked(X509Certificate certificate, CertStore store) throws CertificateException
    {
      // An unusable CRL makes every certificate count as revoked instead of letting it pass
      // unchecked.
      if(!isCRLTrusted())
      {
        return true;
      }
      // Expired or not-yet-valid certificates are reported as revoked before the CRL is consulted.
      if(!checkValidity(certificate))
      {
        return true;
      }
      Principal issuer = certificate.getIssuerDN();
      if(Trace.isDebugEnabled())
      {
        Trace.debug("Looking up the CA '" + issuer + "' in the CA certstore");
      }
      // This store is the caller's and may differ from the one used for the CRL issuer; only a
      // null list is treated as an unknown issuer.
      List<X509Certificate> cacerts = store.getCertificates(issuer);
      
      if(cacerts == null)
      {
        Trace.error("The issuer of the certificate is not in the cert store, issuer is " + issuer.getName());
        return true;
      }
      
      // Reached only when every earlier check passed, so false here means the certificate is
      // within its dates and not listed in a trusted CRL.
      if(x509crl.isRevoked(certificate))
      {
        Trace.error("Certificate for user " + certificate.getSubjectDN().getName() + " has been revoked");
        return true;
      }
      
      return false;
    }
    
    private boolean checkValidity(X509Certificate cert)
    {
      try
      {
        cert.checkValidity();
        return true;
      }
      catch(CertificateExpiredException e)
      {
        String error = e.getMessage();
        // The exception message is logged with its "NotAfter:" label removed; without a message,
        // the certificate's notAfter date is printed instead.
        if(error != null)
        {
          error = com.fenlefen.common.util.StringUtil.replace(error, "NotAfter:", "");
        }
        else
        {
          error = cert.getNotAfter().toString();
        }
        Trace.error("Certificate has expired, not valid after: " + error);
      }
      catch(CertificateNotYetValidException e)
      {
        Trace.error("Certificate not valid, Reason: " + e.getMessage());
      }
      // Both validity failures fall through to false; checkValidity declares no other exception
      // types.
      return false;
    }

}
