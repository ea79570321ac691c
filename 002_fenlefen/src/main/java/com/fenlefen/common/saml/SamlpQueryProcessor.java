/*
 * Builds a SOAP-wrapped SAMLP response to a SAML query, and subclasses fill in the parts that
 * depend on the query type. A caller sets the versions, the option flags and optional signer keys
 * through the setters, then calls processRequest. processRequest reads the subject, lets the
 * subclass parse the rest of the query, creates the response and its assertions, and may sign the
 * assertions and then the response. The subject name and format stay in fields between
 * processRequest and createResponseAssertion, so an instance holds state from one request at a
 * time. Each invalid flag makes one part of the response wrong: the InResponseTo ID, the status,
 * the validity window, the decision or the resource.
 */
package com.fenlefen.common.saml;

import com.fenlefen.common.DefaultNamespace;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.util.DateUtility;
import com.fenlefen.common.util.IDGenerator;
import com.fenlefen.security.saml.Assertion;
import com.fenlefen.security.saml.Response;
import com.fenlefen.security.saml.SamlFactory;
import com.fenlefen.security.sig.ID;
import com.fenlefen.security.sig.SignatureException;
import com.fenlefen.security.sig.TemplateFactory;
import com.fenlefen.security.sig.TemplateParameters;
import com.fenlefen.security.sig.TemplateSignature;
import com.fenlefen.security.sig.XMLSignatureGenerator;
import com.fenlefen.trace.Trace;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract class for processing SAMLP queries
 * @see SamlpAuthnQueryProcessor
 * @see SamlpAttributeQueryProcessor
 * @see SamlpAuthzDecisionQueryProcessor
 *
 */
public abstract class SamlpQueryProcessor {
	/**
	 * False puts the response signature inside the SAMLP response as an enveloped signature. True
	 * puts it in a WS-Security header block for the actor passed to processRequest.
	 */
	protected boolean respSigInWsBlockFlag = false;
	protected boolean invalidIdFlag = false;
	protected boolean invalidStatusFlag = false;
	protected boolean invalidConditionsFlag = false;
	protected boolean invalidDecisionFlag = false;
	protected boolean invalidResourceFlag = false;
	/**
	 * Assertion lifetime in milliseconds; the default of 300000 is five minutes.
	 */
	protected long validityMillis = 300000L;
	protected int soapVersion;
	/**
	 * Compared with 20 to choose SAML 2.0 status URIs, and also passed on to the response,
	 * assertion and signature factories.
	 */
	protected int samlVersion;
	
	protected String subjectNameFromRequest;
	protected String subjectFormatFromRequest;
	
	/**
	 * A null key skips the matching signing step in processRequest. A non-null key name is written
	 * into the signature's KeyInfo.
	 */
	protected PrivateKey responseSignerKey;
	protected X509Certificate responseSignerCert;
	protected String responseKeyName;
	protected PrivateKey assertionSignerKey;
	protected X509Certificate assertionSignerCert;
	protected String assertionKeyName;
	
	public void setSamlVersion(int version) {
		samlVersion = version;
	}
	
	public void setSoapVersion(int version) {
		soapVersion = version;
	}
	
	public void setConfigOptions (
			boolean respSigInWsBlockFlag, long validityMillis, boolean invalidIdFlag, 
			boolean invalidStatusFlag, boolean invalidConditionsFlag,
			boolean invalidDecisionFlag, boolean invalidResourceFlag) {
		this.respSigInWsBlockFlag = respSigInWsBlockFlag;
		this.validityMillis = validityMillis;
		this.invalidIdFlag = invalidIdFlag;
		this.invalidStatusFlag = invalidStatusFlag;
		this.invalidConditionsFlag = invalidConditionsFlag;
		this.invalidDecisionFlag = invalidDecisionFlag;
		this.invalidResourceFlag = invalidResourceFlag;
	}
	
	public void setResponseSignerDetails(PrivateKey signerKey, X509Certificate signerCert, String keyName) {
		Trace.debug("Set response signer=" + keyName);
		responseSignerKey = signerKey;
		responseSignerCert = signerCert;
		responseKeyName = keyName;
	}
	
	public void setAssertSignerDetails(PrivateKey signerKey, X509Certificate signerCert, String keyName) {
		Trace.debug("Set assertion signer=" + keyName);
		assertionSignerKey = signerKey;
		assertionSignerCert = signerCert;
		assertionKeyName = keyName;
	}
	
	/**
	 * Returns the SOAP document that holds the response. requestID becomes InResponseTo, and
	 * respSigWsBlockActor is used only when respSigInWsBlockFlag is set.
	 */
	public Document processRequest(Element query, SamlInterpreterBase interpreter, 
			String requestID, String respSigWsBlockActor)
			throws SignatureException, FenlefenException 
	{
		SamlSubject subject = interpreter.getSubject(query);
		subjectNameFromRequest = subject.getNameIdentifierValue();
		subjectFormatFromRequest = subject.getNameIdentifierFormat();
		if (Trace.isDebugEnabled()) {
			Trace.debug("SamlpQueryProcessor.processRequest: subjectName=" + subjectNameFromRequest);
			Trace.debug("SamlpQueryProcessor.processRequest: subjectFormat=" + subjectFormatFromRequest);
		}
		
		// Runs before the response is built so the subclass fields are set by the time
		// createResponseAssertion calls createResponseAssertionSpecific.
		processRequestSpecific(query, interpreter);
		Response samlResponse = SamlFactory.createSamlpResponse(samlVersion);
	    String responseID = IDGenerator.getSingleID();
		samlResponse.setResponseID(responseID);
		samlResponse.setSoapVersion(soapVersion);
		// With invalidIdFlag, InResponseTo no longer matches the request ID.
		if (this.invalidIdFlag) {
			samlResponse.setInResponseTo("INVALID_ID");
		} else {
			samlResponse.setInResponseTo(requestID);
		}
		// SAML 2.0 uses full status URIs and earlier versions use samlp: prefixed names.
		// invalidStatusFlag swaps Success for Responder in either form.
		if (this.invalidStatusFlag) {
			if (samlVersion == 20) {
				samlResponse.setStatusCode("urn:oasis:names:tc:SAML:2.0:status:Responder");
			} else {
				samlResponse.setStatusCode("samlp:Responder");
			}
		} else {
			if (samlVersion == 20) {
				samlResponse.setStatusCode("urn:oasis:names:tc:SAML:2.0:status:Success");
			} else {
				samlResponse.setStatusCode("samlp:Success");
			}
		}
		
		// Assertions must be added before the message element and the SOAP document are taken from
		// the response on the next lines.
		createResponseAssertion(samlResponse);
		Element samlpResponseEle = samlResponse.getSAMLPMessage();
		Document soapSamlpResponseDom = samlResponse.getProtocol(samlpResponseEle);
		
		// Sign the embedded assertions first
		if (assertionSignerKey != null) {
			// Assertions are signed before the response, so the response signature covers the
			// already signed assertions. Signing them afterwards would change content that the
			// outer signature covers.
			TemplateParameters params = new TemplateParameters();
			params.enveloped = true;
			params.certificate = assertionSignerCert;
			if (assertionKeyName != null) {
				params.keyInfoFormat.keyNameValueStr = assertionKeyName;
				params.keyInfoFormat.publicKeyInfoMask = 4;
			}
			params.samlVersion = samlVersion;
			params.indentOffset = 6;
			TemplateSignature signAssertionTemplate = TemplateFactory.createSamlSignatureTemplate(params);
			samlResponse.signEmbeddedAssertions(assertionSignerKey, samlResponse, signAssertionTemplate, params);
		} else {
			Trace.debug("Do not sign the embedded assertion");
		}
				
		if (responseSignerKey != null) {
			TemplateParameters params = new TemplateParameters();
			params.certificate = responseSignerCert;

			if (responseKeyName != null) {
				params.keyInfoFormat.keyNameValueStr = responseKeyName;
				params.keyInfoFormat.publicKeyInfoMask = 4;
			}
			params.samlVersion = samlVersion;

			// Default case: an enveloped signature inside the SAMLP response element itself.
			if (! respSigInWsBlockFlag) {
				params.indentOffset = 6;
				params.insideToken = true;
				params.enveloped = true;
				params.samlpMessage = samlResponse;
			} else {
				// The signature goes into the WS-Security header for the given actor, under the
				// WSSE namespace.
				params.indentOffset = 4;
				params.wsseActor = respSigWsBlockActor;
				params.wsseUri = DefaultNamespace.getWSSENamespace();
			}

			// The signature refers to the response by its generated ID. The name of the ID
			// attribute comes from the version's formatter so the reference can be resolved.
			params.tokenId = responseID;
			params.tokenEle = samlpResponseEle;

			// The template is inserted into the SOAP document first, and sign then fills it in
			// with the response key.
			Element signatureEle = TemplateFactory.generateAndInsertSamlSignatureTemplate(soapSamlpResponseDom, params);
			String idField = samlResponse.getSamlFormatter().getSamlpResponseIdFieldName();
			XMLSignatureGenerator.sign(responseSignerKey, null,
					soapSamlpResponseDom, signatureEle, null, Arrays.asList(new com.fenlefen.security.sig.ID[] { new ID(null, idField) }),
					null, 0);
			Trace.debug("SamlpQueryProcessor.processRequest: Signed SAMLP response");
		} else {
			Trace.debug("Do not sign the SAMLP response");
		}
		return soapSamlpResponseDom;
	}

	protected abstract void processRequestSpecific(Element query, SamlInterpreterBase interpreter)
		throws FenlefenException;
	
	/**
	 * For each assertion the subclass returns, this sets the subject from the request, a fixed
	 * issuer with the Unspecified name format, and a validity window. It then adds the assertion
	 * to the response.
	 */
	protected void createResponseAssertion(Response samlResponse) throws FenlefenException {
		ArrayList assertions = createResponseAssertionSpecific(samlResponse.getDocument());
		for (int i = 0; i < assertions.size(); i++) {
			Assertion assertionObj = (Assertion)assertions.get(i);
			assertionObj.setNameIdentifier(subjectNameFromRequest, subjectFormatFromRequest);
			assertionObj.setIssuer("FenlefenSamlPdp", 
					SamlNameIdFormats.getFormat("Unspecified", samlVersion));
			
			Date from;
			Date to;
			long fromMillis;
			long toMillis;
			// With invalidConditionsFlag the window lies wholly in the past. With the default
			// 300000 ms, it runs from ten minutes ago to five minutes ago.
			if (this.invalidConditionsFlag) {
				Date now = DateUtility.getZuluDate();
				long nowMillis = now.getTime();
				fromMillis = nowMillis-validityMillis*2L;
				toMillis = nowMillis-validityMillis;
				from = DateUtility.getZuluDate(fromMillis);
				to = DateUtility.getZuluDate(toMillis);
				assertionObj.setValidity(from, to);
			} else {
				Date now = DateUtility.getZuluDate();
				long nowMillis = now.getTime();
			    // The normal window starts now and ends validityMillis later, for example five
			    // minutes from now by default.
			    toMillis = nowMillis+validityMillis;
			    to = DateUtility.getZuluDate(toMillis);
			    assertionObj.setValidity(now, to);
			}
			Element assertionEle = assertionObj.getAssertion();
			// An assertion whose element is null is left out of the response without an error.
			if (assertionEle != null) {
				samlResponse.addAssertion(assertionEle, assertionObj, assertionObj.getAssertionType());
			}
		}
	}
	
	/**
	 * Subclasses build their assertions in the response's document, the one passed in, so they can
	 * be inserted into it.
	 */
	protected abstract ArrayList createResponseAssertionSpecific(Document dom)
		throws FenlefenException;

}
