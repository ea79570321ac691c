/*
 * Describes each named algorithm suite as a set of short abbreviations (digest, cipher, key wraps,
 * key derivations) and turns any abbreviation into its URI through a shared static table. The
 * static block fills both tables when the class initializes, registering one instance of each
 * nested subclass under its name, so getAlgorithSuite works as soon as the class is touched. Each
 * subclass supplies only the abstract getters; the base class adds fixed signature, computed-key
 * and key-length defaults, and every boolean overload resolves the abbreviation through
 * getAlgorithmURI when its flag is false.
 */
package com.fenlefen.security;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Named sets of algorithms used for XML signature and encryption,
 * with a lookup from algorithm abbreviations to their URIs.
 */
public abstract class AlgorithmSuite
{
    /**
     * Abbreviation-to-URI table read by getAlgorithmURI and so by every boolean getter; it is
     * public and mutable, so any entry added or replaced here changes what those getters return.
     */
    static public Hashtable<String, String> algorithmURIs = new Hashtable<String, String>();
    /**
     * Suite name to shared suite instance; getAlgorithSuite hands out these same objects rather
     * than new ones, which works because the subclasses keep no fields.
     */
    static public Hashtable<String, AlgorithmSuite> algortihmSuites = new Hashtable<String, AlgorithmSuite>();
    /**
     * Runs once at class initialization, after the two field initializers above, so both tables
     * already exist when these puts run.
     */
    static
    {
        algorithmURIs.put("HmacSha1", "http://www.w3.org/2000/09/xmldsig#hmac-sha1");
        algorithmURIs.put("RsaSha1", "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
        algorithmURIs.put("DsaSha1", "http://www.w3.org/2000/09/xmldsig#dsa-sha1");
        algorithmURIs.put("EcDsaSha1", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1");
        algorithmURIs.put("Sha1", "http://www.w3.org/2000/09/xmldsig#sha1");
        algorithmURIs.put("Sha256", "http://www.w3.org/2001/04/xmlenc#sha256");
        algorithmURIs.put("Sha512", "http://www.w3.org/2001/04/xmlenc#sha512");
        algorithmURIs.put("Aes128", "http://www.w3.org/2001/04/xmlenc#aes128-cbc");
        algorithmURIs.put("Aes192", "http://www.w3.org/2001/04/xmlenc#aes192-cbc");
        algorithmURIs.put("Aes256", "http://www.w3.org/2001/04/xmlenc#aes256-cbc");
        algorithmURIs.put("TripleDes", "http://www.w3.org/2001/04/xmlenc#tripledes-cbc");
        algorithmURIs.put("KwAes128", "http://www.w3.org/2001/04/xmlenc#kw-aes128");
        algorithmURIs.put("KwAes192", "http://www.w3.org/2001/04/xmlenc#kw-aes192");
        algorithmURIs.put("KwAes256", "http://www.w3.org/2001/04/xmlenc#kw-aes256");
        algorithmURIs.put("KwTripleDes", "http://www.w3.org/2001/04/xmlenc#kw-tripledes");
        algorithmURIs.put("KwRsaOaep", "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p");
        algorithmURIs.put("KwRsa15", "http://www.w3.org/2001/04/xmlenc#rsa-1_5");
        algorithmURIs.put("PSha1", "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1");
        // The three length-suffixed PSha1 abbreviations share PSha1's URI, so the URI form of a
        // key derivation drops the length: Basic128's getEncryptionKeyDerivation(false) and
        // Basic256's both return the same string as getComputedKey(false).
        algorithmURIs.put("PSha1L128", "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1");
        algorithmURIs.put("PSha1L192", "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1");
        algorithmURIs.put("PSha1L256", "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1");
        algorithmURIs.put("XPath", "http://www.w3.org/TR/1999/REC-xpath-19991116");
        algorithmURIs.put("XPath20", "http://www.w3.org/2002/06/xmldsig-filter2");
        algorithmURIs.put("C14n", "http://www.w3.org/2001/10/xml-c14n#");
        algorithmURIs.put("ExC14n", "http://www.w3.org/2001/10/xml-exc-c14n#");
        algorithmURIs.put("SNT", "http://www.w3.org/TR/soap12-n11n");
        algorithmURIs.put("STRT10" , "http://docs.oasis-open.org/wss/2004/xx/oasis-2004xx-wss-soap-message-security-1.0#STR-Transform");

        // Sixteen suites, one per nested subclass below, each keyed by the subclass's simple name,
        // e.g. "Basic128Rsa15" maps to an AlgorithmSuite.Basic128Rsa15. The suite key "TripleDes"
        // and the URI abbreviation "TripleDes" live in different tables and do not clash.
        algortihmSuites.put("Basic256", new Basic256());
        algortihmSuites.put("Basic192", new Basic192());
        algortihmSuites.put("Basic128", new Basic128());
        algortihmSuites.put("TripleDes", new TripleDes());
        algortihmSuites.put("Basic256Rsa15", new Basic256Rsa15());
        algortihmSuites.put("Basic192Rsa15", new Basic192Rsa15());
        algortihmSuites.put("Basic128Rsa15", new Basic128Rsa15());
        algortihmSuites.put("TripleDesRsa15", new TripleDesRsa15());
        algortihmSuites.put("Basic256Sha256", new Basic256Sha256());
        algortihmSuites.put("Basic192Sha256", new Basic192Sha256());
        algortihmSuites.put("Basic128Sha256", new Basic128Sha256());
        algortihmSuites.put("TripleDesSha256", new TripleDesSha256());
        algortihmSuites.put("Basic256Sha256Rsa15", new Basic256Sha256Rsa15());
        algortihmSuites.put("Basic192Sha256Rsa15", new Basic192Sha256Rsa15());
        algortihmSuites.put("Basic128Sha256Rsa15", new Basic128Sha256Rsa15());
        algortihmSuites.put("TripleDesSha256Rsa15", new TripleDesSha256Rsa15());
    }

    /**
     * Returns the shared registered instance, or null when the name is not one of the sixteen
     * keys; the match is case-sensitive.
     */
    static public AlgorithmSuite getAlgorithSuite(String abbreviation)
    {
        return algortihmSuites.get(abbreviation);
    }

      /**
       * Enumerates suite names through Hashtable.keys(), so the order follows the table's hashing
       * rather than the order of registration.
       */
      static public Enumeration<String> getAllAlgorithmSuiteAbbreviation()
    {
        return algortihmSuites.keys();
    }

    /**
     * Central resolver for every boolean overload; yields null for an abbreviation with no table
     * entry, though each abbreviation returned by the suites in this class has one.
     */
    static public String getAlgorithmURI(String abbreviation)
            {
                return algorithmURIs.get(abbreviation);
            }



    /**
     * Each subclass returns either "Sha1" or "Sha256" here.
     */
    abstract public String getDigest();

    /**
     * true returns the abbreviation unchanged; false passes it through getAlgorithmURI. The same
     * pattern repeats in every boolean overload below, e.g. Basic256Sha256 with false yields the
     * URI stored under "Sha256".
     */
    public String getDigest(boolean abbreviation)
    {
        String res = getDigest();
        if( abbreviation )
           return res;
        else
          return getAlgorithmURI(res);
    }

    /**
     * Abbreviation of the bulk cipher: one of the Aes sizes or "TripleDes".
     */
    abstract public String getEncryption();

    public String getEncryption(boolean abbreviation)
    {
        String res = getEncryption();
        if( abbreviation )
           return res;
        else
          return getAlgorithmURI(res);
    }

    /**
     * The symmetric wrap always follows the cipher: KwAes256 with Aes256, KwTripleDes with
     * TripleDes, and likewise for the other sizes.
     */
    abstract public String getSymmetricKeyWrap();

    public String getSymmetricKeyWrap(boolean abbreviation)
    {
        String res = getSymmetricKeyWrap();
        if( abbreviation )
           return res;
        else
          return getAlgorithmURI(res);
    }

    /**
     * "KwRsaOaep", or "KwRsa15" in the suites whose names end in Rsa15.
     */
    abstract public String getAsymmetricKeyWrap();

    public String getAsymmetricKeyWrap(boolean abbreviation)
    {
        String res = getAsymmetricKeyWrap();
        if( abbreviation )
           return res;
        else
          return getAlgorithmURI(res);
    }

    /**
     * One of the length-suffixed PSha1 abbreviations sized to the cipher; TripleDes suites use
     * PSha1L192.
     */
    abstract public String getEncryptionKeyDerivation();

    public String getEncryptionKeyDerivation(boolean abbreviation)
    {
        String res = getEncryptionKeyDerivation();
        if( abbreviation )
           return res;
        else
          return getAlgorithmURI(res);
    }

    /**
     * In the suites here this never goes above PSha1L192: the 256-sized suites return PSha1L192
     * here while their encryption derivation is PSha1L256.
     */
    abstract public String getSignatureKeyDerivation();

    public String getSignatureKeyDerivation(boolean abbreviation)
    {
        String res = getSignatureKeyDerivation();
        if( abbreviation )
           return res;
        else
          return getAlgorithmURI(res);
    }

    /**
     * The 256-sized suites return 256, the same as getMaxSymmetricKeyLength, so for them minimum
     * and maximum coincide.
     */
    abstract public int getMinimumSymmetricKeyLength();

     /**
      * No subclass here overrides this, so every registered suite reports "HmacSha1" for symmetric
      * signatures.
      */
     public String getSymmetricKeySignature()
    {
      return "HmacSha1";
    }

    public String getSymmetricKeySignature(boolean abbreviation)
    {
        String res = getSymmetricKeySignature();
        if( abbreviation )
           return res;
        else
         return getAlgorithmURI(res);
    }

    /**
     * Likewise not overridden, so all sixteen suites report "RsaSha1".
     */
    public String getAsymmetricSignature()
    {
      return "RsaSha1";
    }

    /**
     * Boolean form of getAsymmetricSignature, under a longer name than the no-argument getter it
     * wraps.
     */
    public String getAsymmetricKeySignature(boolean abbreviation)
    {
        String res = getAsymmetricSignature();
        if( abbreviation )
           return res;
        else
         return getAlgorithmURI(res);
    }

    /**
     * Plain "PSha1" without a length suffix; its URI equals that of the suffixed derivations.
     */
    public String getComputedKey()
    {
        return "PSha1";
    }

    public String getComputedKey(boolean abbreviation)
    {
        String res = getComputedKey();
        if( abbreviation )
           return res;
        else
         return getAlgorithmURI(res);
    }

    /**
     * This and the next two limits are fixed for all shown suites: symmetric keys go up to 256,
     * asymmetric keys range from 1024 to 4096.
     */
    public int getMaxSymmetricKeyLength()
    {
        return 256;
    }

    public int getMinAsymmetricKeyLength()
    {
        return 1024;
    }

    public int getMaxAsymmetricKeyLength()
    {
        return 4096;
    }

    /**
     * Builds a one-line summary from abbreviations only, through the true overloads, so it never
     * depends on the URI table; the cipher and the signature defaults are not included. For
     * Basic128 it begins "Algorithm Suite ---- com.fenlefen.security.AlgorithmSuite$Basic128
     * Digest:  Sha1", the $ coming from getName() on a nested class.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append("Algorithm Suite ---- ");
        buf.append(this.getClass().getName());
        buf.append(" Digest:  ");
        buf.append(this.getDigest(true));
        buf.append(", Symmetric Key Wrap: ");
        buf.append(this.getSymmetricKeyWrap(true));
        buf.append(", Asymmetric Key Wrap: ");
        buf.append(this.getAsymmetricKeyWrap(true));
        buf.append(", Encryption key Derivation: ");
        buf.append(this.getEncryptionKeyDerivation(true));
        buf.append(", Signature key Derivation: ");
        buf.append(this.getSignatureKeyDerivation(true));
        buf.append(", Minimum Symmetric Key Length: ");
        buf.append(getMinimumSymmetricKeyLength());
        buf.append("----");

        return buf.toString();
    }

    /**
     * Sha1 digest with Aes256 and KwAes256, KwRsaOaep asymmetric wrap, PSha1L256 for encryption
     * keys but PSha1L192 for signature keys, minimum symmetric key length 256.
     */
    public static class Basic256 extends AlgorithmSuite
    {
        public String getDigest()
        {
            return "Sha1";
        }

        public String getEncryption()
        {
            return "Aes256";
        }

        public String getSymmetricKeyWrap()
        {
            return "KwAes256";
        }

        public String getAsymmetricKeyWrap()
        {
            return "KwRsaOaep";
        }

        public String getEncryptionKeyDerivation()
        {
            return "PSha1L256";
        }

        public String getSignatureKeyDerivation()
        {
            return "PSha1L192";
        }

        public int getMinimumSymmetricKeyLength()
        {
            return 256;
        }
    }

    /**
     * Aes192 counterpart of Basic256: KwAes192, PSha1L192 for both derivations and minimum 192,
     * still with Sha1 and KwRsaOaep.
     */
    public static class Basic192 extends AlgorithmSuite
    {
        public String getDigest()
        {
            return "Sha1";
        }

        public String getEncryption()
        {
            return "Aes192";
        }

        public String getSymmetricKeyWrap()
        {
            return "KwAes192";
        }

        public String getAsymmetricKeyWrap()
        {
            return "KwRsaOaep";
        }

        public String getEncryptionKeyDerivation()
        {
            return "PSha1L192";
        }

        public String getSignatureKeyDerivation()
        {
            return "PSha1L192";
        }

        public int getMinimumSymmetricKeyLength()
        {
            return 192;
        }
    }

    /**
     * Smallest AES suite: Aes128, KwAes128, PSha1L128 for both derivations and minimum 128, with
     * Sha1 and KwRsaOaep.
     */
    public static class Basic128 extends AlgorithmSuite
    {
        public String getDigest()
        {
            return "Sha1";
        }

        public String getEncryption()
        {
            return "Aes128";
        }

        public String getSymmetricKeyWrap()
        {
            return "KwAes128";
        }

        public String getAsymmetricKeyWrap()
        {
            return "KwRsaOaep";
        }

        public String getEncryptionKeyDerivation()
        {
            return "PSha1L128";
        }

        public String getSignatureKeyDerivation()
        {
            return "PSha1L128";
        }

        public int getMinimumSymmetricKeyLength()
        {
            return 128;
        }
    }

    /**
     * TripleDes cipher with KwTripleDes; derivations and minimum match Basic192 (PSha1L192, 192),
     * with Sha1 and KwRsaOaep.
     */
    public static class TripleDes extends AlgorithmSuite
    {
        public String getDigest()
        {
            return "Sha1";
        }

        public String getEncryption()
        {
            return "TripleDes";
        }

        public String getSymmetricKeyWrap()
        {
            return "KwTripleDes";
        }

        public String getAsymmetricKeyWrap()
        {
            return "KwRsaOaep";
        }

        public String getEncryptionKeyDerivation()
        {
            return "PSha1L192";
        }

        public String getSignatureKeyDerivation()
        {
            return "PSha1L192";
        }

        public int getMinimumSymmetricKeyLength()
        {
            return 192;
        }
    }

    /**
     * Same as Basic256 except the asymmetric wrap is KwRsa15 instead of KwRsaOaep.
     */
    public static class Basic256Rsa15 extends AlgorithmSuite
    {
        public String getDigest()
        {
            return "Sha1";
        }

        public String getEncryption()
        {
            return "Aes256";
        }

        public String getSymmetricKeyWrap()
        {
            return "KwAes256";
        }

        public String getAsymmetricKeyWrap()
        {
            return "KwRsa15";
        }

        public String getEncryptionKeyDerivation()
        {
            return "PSha1L256";
        }

        public String getSignatureKeyDerivation()
        {
            return "PSha1L192";
        }

        public int getMinimumSymmetricKeyLength()
        {
            return 256;
        }
    }

    /**
     * Same as Basic192 except the asymmetric wrap is KwRsa15.
     */
    public static class Basic192Rsa15 extends AlgorithmSuite
    {
        public String getDigest()
        {
            return "Sha1";
        }

        public String getEncryption()
        {
            return "Aes192";
        }

        public String getSymmetricKeyWrap()
        {
            return "KwAes192";
        }

        public String getAsymmetricKeyWrap()
        {
            return "KwRsa15";
        }

        public String getEncryptionKeyDerivation()
        {
            return "PSha1L192";
        }

        public String getSignatureKeyDerivation()
        {
            return "PSha1L192";
        }

        public int getMinimumSymmetricKeyLength()
        {
            return 192;
        }
    }

    /**
     * Same as Basic128 except the asymmetric wrap is KwRsa15.
     */
    public static class Basic128Rsa15 extends AlgorithmSuite
    {
        public String getDigest()
        {
            return "Sha1";
        }

        public String getEncryption()
        {
            return "Aes128";
        }

        public String getSymmetricKeyWrap()
        {
            return "KwAes128";
        }

        public String getAsymmetricKeyWrap()
        {
            return "KwRsa15";
        }

        public String getEncryptionKeyDerivation()
        {
            return "PSha1L128";
        }

        public String getSignatureKeyDerivation()
        {
            return "PSha1L128";
        }

        public int getMinimumSymmetricKeyLength()
        {
            return 128;
        }
    }


    /**
     * Same as the TripleDes suite except the asymmetric wrap is KwRsa15.
     */
    public static class TripleDesRsa15 extends AlgorithmSuite
    {
        public String getDigest()
        {
            return "Sha1";
        }

        public String getEncryption()
        {
            return "TripleDes";
        }

        public String getSymmetricKeyWrap()
        {
            return "KwTripleDes";
        }

        public String getAsymmetricKeyWrap()
        {
            return "KwRsa15";
        }

        public String getEncryptionKeyDerivation()
        {
            return "PSha1L192";
        }

        public String getSignatureKeyDerivation()
        {
            return "PSha1L192";
        }

        public int getMinimumSymmetricKeyLength()
        {
            return 192;
        }
    }

    /**
     * Basic256 with the digest raised to Sha256; every other value, including the
     * PSha1L256/PSha1L192 split between derivations, is unchanged.
     */
    public static class Basic256Sha256 extends AlgorithmSuite
    {
        public String getDigest()
        {
            return "Sha256";
        }

        public String getEncryption()
        {
            return "Aes256";
        }

        public String getSymmetricKeyWrap()
        {
            return "KwAes256";
        }

        public String getAsymmetricKeyWrap()
        {
            return "KwRsaOaep";
        }

        public String getEncryptionKeyDerivation()
        {
            return "PSha1L256";
        }

        public String getSignatureKeyDerivation()
        {
            return "PSha1L192";
        }

        public int getMinimumSymmetricKeyLength()
        {
            return 256;
        }
    }

    /**
     * Basic192 with a Sha256 digest; cipher, wraps, PSha1L192 derivations and minimum 192 are
     * unchanged.
     */
    public static class Basic192Sha256 extends AlgorithmSuite
    {
        public String getDigest()
        {
            return "Sha256";
        }

        public String getEncryption()
        {
            return "Aes192";
        }

        public String getSymmetricKeyWrap()
        {
            return "KwAes192";
        }

        public String getAsymmetricKeyWrap()
        {
            return "KwRsaOaep";
        }

        public String getEncryptionKeyDerivation()
        {
            return "PSha1L192";
        }

        public String getSignatureKeyDerivation()
        {
            return "PSha1L192";
        }

        public int getMinimumSymmetricKeyLength()
        {
            return 192;
        }
    }

    /**
     * Basic128 with a Sha256 digest; all other values stay at the 128 settings.
     */
    public static class Basic128Sha256 extends AlgorithmSuite
    {
        public String getDigest()
        {
            return "Sha256";
        }

        public String getEncryption()
        {
            return "Aes128";
        }

        public String getSymmetricKeyWrap()
        {
            return "KwAes128";
        }

        public String getAsymmetricKeyWrap()
        {
            return "KwRsaOaep";
        }

        public String getEncryptionKeyDerivation()
        {
            return "PSha1L128";
        }

        public String getSignatureKeyDerivation()
        {
            return "PSha1L128";
        }

        public int getMinimumSymmetricKeyLength()
        {
            return 128;
        }
    }

    /**
     * TripleDes suite with a Sha256 digest; KwTripleDes, KwRsaOaep, PSha1L192 and minimum 192 are
     * unchanged.
     */
    public static class TripleDesSha256 extends AlgorithmSuite
    {
        public String getDigest()
        {
            return "Sha256";
        }

        public String getEncryption()
        {
            return "TripleDes";
        }

        public String getSymmetricKeyWrap()
        {
            return "KwTripleDes";
        }

        public String getAsymmetricKeyWrap()
        {
            return "KwRsaOaep";
        }

        public String getEncryptionKeyDerivation()
        {
            return "PSha1L192";
        }

        public String getSignatureKeyDerivation()
        {
            return "PSha1L192";
        }

        public int getMinimumSymmetricKeyLength()
        {
            return 192;
        }
    }

    /**
     * Combines both changes to Basic256: Sha256 digest and KwRsa15 asymmetric wrap, with cipher,
     * symmetric wrap, derivations and minimum 256 as in Basic256.
     */
    public static class Basic256Sha256Rsa15 extends AlgorithmSuite
    {
        public String getDigest()
        {
            return "Sha256";
        }

        public String getEncryption()
        {
            return "Aes256";
        }

        public String getSymmetricKeyWrap()
        {
            return "KwAes256";
        }

        public String getAsymmetricKeyWrap()
        {
            return "KwRsa15";
        }

        public String getEncryptionKeyDerivation()
        {
            return "PSha1L256";
        }

        public String getSignatureKeyDerivation()
        {
            return "PSha1L192";
        }

        public int getMinimumSymmetricKeyLength()
        {
            return 256;
        }
    }

    /**
     * Basic192 with both a Sha256 digest and a KwRsa15 asymmetric wrap.
     */
    public static class Basic192Sha256Rsa15 extends AlgorithmSuite
    {
        public String getDigest()
        {
            return "Sha256";
        }

        public String getEncryption()
        {
            return "Aes192";
        }

        public String getSymmetricKeyWrap()
        {
            return "KwAes192";
        }

        public String getAsymmetricKeyWrap()
        {
            return "KwRsa15";
        }

        public String getEncryptionKeyDerivation()
        {
            return "PSha1L192";
        }

        public String getSignatureKeyDerivation()
        {
            return "PSha1L192";
        }

        public int getMinimumSymmetricKeyLength()
        {
            return 192;
        }
    }

    /**
     * Basic128 with both a Sha256 digest and a KwRsa15 asymmetric wrap.
     */
    public static class Basic128Sha256Rsa15 extends AlgorithmSuite
    {
        public String getDigest()
        {
            return "Sha256";
        }

        public String getEncryption()
        {
            return "Aes128";
        }

        public String getSymmetricKeyWrap()
        {
            return "KwAes128";
        }

        public String getAsymmetricKeyWrap()
        {
            return "KwRsa15";
        }

        public String getEncryptionKeyDerivation()
        {
            return "PSha1L128";
        }

        public String getSignatureKeyDerivation()
        {
            return "PSha1L128";
        }

        public int getMinimumSymmetricKeyLength()
        {
            return 128;
        }
    }

    /**
     * TripleDes suite with both a Sha256 digest and a KwRsa15 asymmetric wrap; derivations stay at
     * PSha1L192 and the minimum at 192.
     */
    public static class TripleDesSha256Rsa15 extends AlgorithmSuite
    {
        public String getDigest()
        {
            return "Sha256";
        }

        public String getEncryption()
        {
            return "TripleDes";
        }

        public String getSymmetricKeyWrap()
        {
            return "KwTripleDes";
        }

        public String getAsymmetricKeyWrap()
        {
            return "KwRsa15";
        }

        public String getEncryptionKeyDerivation()
        {
            return "PSha1L192";
        }

        public String getSignatureKeyDerivation()
        {
            return "PSha1L192";
        }

        public int getMinimumSymmetricKeyLength()
        {
            return 192;
        }
    }
}
