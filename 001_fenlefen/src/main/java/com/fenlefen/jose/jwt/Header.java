package com.fenlefen.jose.jwt;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fenlefen.common.base64.Encoder;

import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.X509Certificate;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * This class represents JWT Header;
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
@XmlAccessorType( XmlAccessType.FIELD)
public class Header {

     /**
	 * Signature algorithm that MUST be included in the JOSE Header. 
	 * This parameter MUST be present and identifies the cryptographic algorithm used to secure the JWS.
	 * JWS use one of the values shown for the "alg" value.
	 * The value(s) will identify the digital signature/hash algorithm(s).
	 */
    @XmlElement(nillable = false, required = true)
	public String alg;
	
    /**
	 * This OPTIONAL parameter is a URL that refers to a resource for a set of JSON-encoded public keys, one of which corresponds to the key used to digitally sign the JWS. 
	 * The keys MUST be encoded as a JWK. The protocol used to acquire the resource MUST provide integrity protection; an HTTP GET request to retrieve the certificate MUST use TLS 1.2 with suitable server authentication. 
	 */
    @XmlElement(nillable = true, required = false)
	public String jku;
    
    /**
	 * This OPTIONAL parameter is a JWK (JSON Web Key). 
	 * This key is the key that is used to digitally sign the JWS. 
	 * This key is represented in JSON object form, and MUST NOT contain private key information.
	 */
    @XmlElement(nillable = true, required = false)
	public String jwk;
	
    /**
	 * This OPTIONAL parameter is a URL that refers to a resource for the X.509 public key certificate or certificate chain corresponding to the key used to digitally sign the JWS. 
	 * The protocol used to acquire the resource MUST provide integrity protection; an HTTP GET request to retrieve the certificate MUST use TLS and server authentication. The certificate chain MUST be represented as a JSON array of PEM-encoded [RFC1421] certificate values.
	 */
    @XmlElement(nillable = true, required = false)
	public String x5u;
	
    /**
	 * This is OPTIONAL parameter is a base64 encoded SHA-1 digest of the DER encoding of the X.509 certificate that digital signed the JWS.
	 */
    @XmlElement(nillable = true, required = false)
	public String x5t;
	
    /**
	 * This OPTIONAL parameter contains the X.509 public key certificate or certificate chain [RFC5280] corresponding to the key used to digitally sign the JWS. 
	 * The certificate or certificate chain is represented as a JSON array of certificate value strings. 
	 * Each string in the array is a base64-encoded ([RFC4648] Section 4 - not base64url-encoded) DER [ITU.X690.1994] PKIX certificate value. 
	 * The certificate containing the public key of the entity that signed the JWS MUST be the first certificate.
	 */
	ArrayList<String> x5c;
	
    /**
	 * This OPTIONAL parameter is a hint indicating which key was used to secure the JWS.
	 * This parameter allows originators to explicitly signal a change of key to recipients. 
	 * Should the recipient be unable to locate a key corresponding to the kid value, they MUST be explicitly updated with the key in an out-of-band manner.
	 */
    @XmlElement(nillable = true, required = false)
	public String kid;
	
    /**
	 * This OPTIONAL parameter declares the type of the token.
	 */
    @XmlElement(nillable = true, required = false)
	public String typ;
    
	/**
	 * Every setter returns this so that calls can be chained, as in new
	 * Header().setAlgorithm(a).setType(t).
	 */
	public Header setAlgorithm(String alg){
		this.alg = alg;
		return this;
	}
	
	public Header setJsonKeyURL(String jku){
		this.jku = jku;
		return this;
	}
	
	public Header setJsonWebKey(String jwk){
		this.jwk = jwk;
		return this;
	}
	
	/**
	 * Only the string form of the URL is kept. A null URL throws NullPointerException here.
	 */
	public Header setX509URL(URL x5u){
		this.x5u = x5u.toString();
		return this;
	}
	
	public Header setX509CertThumbprint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException{
		// The thumbprint is taken over the certificate's DER encoding. A SHA-1 digest is always 20
		// bytes, whatever the certificate size. Each call replaces any earlier x5t.
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		byte[] thumbprintBytes  = digest.digest(cert.getEncoded()) ;  
		x5t = Encoder.encode(thumbprintBytes);
		return this;
	}
	
	/**
	 * The list itself is kept, not a copy, so later changes to it show up in this header. By the
	 * field rule, the signer's certificate must come first.
	 */
	public Header setX509CertChain(ArrayList<String> x5c){
		this.x5c = x5c;
		return this;
	}
	
	public Header setKeyID(String kid){
		this.kid = kid;
		return this;
	}
	
	public Header setType(String typ){
		this.typ = typ ;
		return this;
	}
   
}
