package com.fenlefen.security.sig;

import com.fenlefen.security.saml.Response;

import java.security.cert.X509Certificate;

import org.w3c.dom.Element;

/** How a signature of a SAML token is to be made and where it goes. */
public class TemplateParameters
{
	/** the signature lies inside what it signs (enveloped-signature transform) */
	public boolean enveloped;
	/** the signer's certificate, given in the KeyInfo; or null */
	public X509Certificate certificate;
	/**
	 * Starts empty: no key name and mask 0, so sign adds no KeyName.
	 */
	public KeyInfoFormat keyInfoFormat = new KeyInfoFormat();
	/**
	 * Copied by TemplateSignature.generate into each per-token template.
	 */
	public int samlVersion;
	/** indentation of the signature element (no effect: signatures are written without added white space) */
	public int indentOffset;
	/** the signature goes inside the signed samlp message */
	public boolean insideToken;
	/** the samlp message (for a signature inside it) */
	public Response samlpMessage;
	/** the actor of the WS-Security block that the signature goes to, when not inside the token */
	public String wsseActor;
	/** the namespace of that WS-Security block */
	public String wsseUri;
	/** the id of the signed token */
	public String tokenId;
	/** the signed token */
	public Element tokenEle;
}
