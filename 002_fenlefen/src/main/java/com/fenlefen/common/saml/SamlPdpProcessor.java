/*
 * Turns a SOAP-wrapped SAML protocol request into a SOAP response document. The constructor reads
 * configuration properties into flags and a validity period. The setters install signer keys and
 * switch signature checks on or off. process then builds an interpreter for the request and can
 * verify the signatures on the request and on the first evidence assertion. It passes the query
 * and every setting to a query processor chosen by query type. The interpreter, versions and
 * request ID sit in instance fields that each process call overwrites, so one instance should
 * handle one request at a time.
 */
package com.fenlefen.common.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.util.VersionHandler;
import com.fenlefen.common.xml.XPath;
import com.fenlefen.security.finder.CertToken;
import com.fenlefen.security.finder.CertificateFinder;
import com.fenlefen.security.finder.SignatureFinder;
import com.fenlefen.security.sig.XMLSignatureVerifier;
import com.fenlefen.trace.Trace;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SamlPdpProcessor {

    // Config settings
    public static final String RESP_SIG_IN_WS_BLOCK_SETTING  = "RespSigInWSBlock";
    public static final String RESP_SIG_WS_BLOCK_ACTOR_SETTING  = "RespSigWSBlockActor";
    public static final String VALIDITY_SECS_SETTING = "ValiditySecs";
    public static final String VALIDITY_MILLIS_SETTING = "ValidityMillis";
    public static final String INVALID_ID_SETTING = "InvalidId";
    public static final String INVALID_STATUS_SETTING = "InvalidStatus";
    public static final String INVALID_CONDITIONS_SETTING = "InvalidConditions";
    public static final String INVALID_DECISION_SETTING = "InvalidDecision";
    public static final String INVALID_RESOURCE_SETTING = "InvalidResource";

    // Initialisable data
    private boolean respSigInWsBlockFlag = false;
    private String respSigWsBlockActor;
    /**
     * Used only when neither validity property parses; when ValidityMillis is absent the
     * ValiditySecs default of "300" also gives 300 * 1000 = 300000.
     */
    private long validityMillis = 300000; // Default is 5 minutes
    /**
     * Key plus either a certificate or a key name; the two-argument setters leave the other one
     * null, and all three go unchanged to the query processor.
     */
    PrivateKey responseSignerKey;
    X509Certificate responseSignerCert;
    private String responseKeyName;
    PrivateKey assertionSignerKey;
    X509Certificate assertionSignerCert;
    private String assertionKeyName;
    private boolean invalidIdFlag = false;
    private boolean invalidStatusFlag = false;
    private boolean invalidConditionsFlag = false;
    private boolean invalidDecisionFlag = false;
    private boolean invalidResourceFlag = false;

    // Interpreter/Processor vars
    private SamlInterpreterBase interpreter;
    private int soapVersion;
    private int samlVersion;
    private String requestID;

    /**
     * Both checks run by default; the servlet turns them off when CheckReqSig or CheckAssertSig is
     * anything other than "Y".
     */
    private boolean verifyRequestSignature = true;
    private boolean verifyAssertionSignature = true;


    public SamlPdpProcessor(Properties props) {
	initialise(props);
    }

    // Enables/disables checking of signature on saml request
    public void setVerifyRequestSignature(boolean flag) {
	verifyRequestSignature = flag;
    }

    // Enables/disables checking of signature on evidence assertion
    public void setVerifyAssertionSignature(boolean flag) {
	verifyAssertionSignature = flag;
    }

    public void setResponseSigner(PrivateKey signerKey, X509Certificate signerCert) {
	setResponseSigner(signerKey, signerCert, null);
    }
    public void setResponseSigner(PrivateKey signerKey, String keyName) {
	setResponseSigner(signerKey, null, keyName);
    }
    /**
     * Stores the values as given with no null check, so calling it again replaces all three,
     * including clearing a certificate with null.
     */
    public void setResponseSigner(PrivateKey signerKey, X509Certificate signerCert, String keyName) {
	responseSignerKey = signerKey;
	responseSignerCert = signerCert;
	responseKeyName = keyName;
    }

    public void setAssertionSigner(PrivateKey signerKey, X509Certificate signerCert) {
	setAssertionSigner(signerKey, signerCert, null);
    }
    public void setAssertionSigner(PrivateKey signerKey, String keyName) {
	setAssertionSigner(signerKey, null, keyName);
    }
    public void setAssertionSigner(PrivateKey signerKey, X509Certificate signerCert, String keyName) {
	assertionSignerKey = signerKey;
	assertionSignerCert = signerCert;
	assertionKeyName = keyName;
    }

    private void initialise(Properties props) {
	// Only "Y" in any case sets the flag; any other value, or a missing property, leaves it false,
	// and the same rule applies to each Invalid* setting below.
	String respSigInWsBlock = props.getProperty(RESP_SIG_IN_WS_BLOCK_SETTING, "N");
	if (respSigInWsBlock.equalsIgnoreCase("Y")) {
	    respSigInWsBlockFlag = true;
	}

	respSigWsBlockActor = props.getProperty(RESP_SIG_WS_BLOCK_ACTOR_SETTING);

	String validityMillisStr = props.getProperty(VALIDITY_MILLIS_SETTING);
	// ValidityMillis takes priority whenever it is present and non-empty, so ValidityMillis=60000
	// gives 60000 and ValiditySecs is never read.
	if ((validityMillisStr != null) && (!validityMillisStr.equals(""))) {
	    try {
		// If the text does not parse as a long, the exception is swallowed and the field keeps its
		// 300000 default.
		validityMillis = new Long(validityMillisStr);
	    } catch (Exception e) { 
		// Invalid millis, will use default of 5 minutes
	    }
	}

	else {
	    // Check for seconds
	    String validitySecs = props.getProperty(VALIDITY_SECS_SETTING, "300");
	    try {
		// For example ValiditySecs=120 parses to 120 and is scaled to 120000; if parsing fails
		// here, the field is never assigned and stays at 300000.
		validityMillis = new Long(validitySecs);
		validityMillis = validityMillis * 1000;
	    } catch (Exception e) { 
		// Invalid seconds, keep the default of 5 minutes
	    }
	}

	String invalidId = props.getProperty(INVALID_ID_SETTING, "N");
	if (invalidId.equalsIgnoreCase("Y")) {
	    invalidIdFlag = true;
	}

	String invalidStatus = props.getProperty(INVALID_STATUS_SETTING, "N");
	if (invalidStatus.equalsIgnoreCase("Y")) {
	    invalidStatusFlag = true;
	}

	String invalidConditions = props.getProperty(INVALID_CONDITIONS_SETTING, "N");
	if (invalidConditions.equalsIgnoreCase("Y")) {
	    invalidConditionsFlag = true;
	}

	String invalidDecision = props.getProperty(INVALID_DECISION_SETTING, "N");
	if (invalidDecision.equalsIgnoreCase("Y")) {
	    invalidDecisionFlag = true;
	}

	String invalidResource = props.getProperty(INVALID_RESOURCE_SETTING, "N");
	if (invalidResource.equalsIgnoreCase("Y")) {
	    invalidResourceFlag = true;
	}

	// Only logs the resolved settings; the actor is logged just when the WS block flag is on,
	// because only then is it meaningful.
	if (Trace.isDebugEnabled()) {
	    Trace.debug("SamlPdpProcessor.initialise: respSigInWsBlockFlag=" + respSigInWsBlockFlag);
	    if (respSigInWsBlockFlag) {
		Trace.debug("SamlPdpProcessor.initialise: respSigWsBlockActor=" + respSigWsBlockActor);
	    }
	    Trace.debug("SamlPdpProcessor.initialise: validityMillis=" + validityMillis);
	    Trace.debug("SamlPdpProcessor.initialise: invalidIdFlag=" + invalidIdFlag);
	    Trace.debug("SamlPdpProcessor.initialise: invalidStatusFlag=" + invalidStatusFlag);
	    Trace.debug("SamlPdpProcessor.initialise: invalidConditionsFlag=" + invalidConditionsFlag);
	    Trace.debug("SamlPdpProcessor.initialise: invalidDecisionFlag=" + invalidDecisionFlag);
	    Trace.debug("SamlPdpProcessor.initialise: invalidResourceFlag=" + invalidResourceFlag);
	}

    }

    /**
     * Returns whatever the query processor builds; a FenlefenException, including a signature
     * failure, passes through unchanged, and any other exception, such as a NullPointerException
     * from a null document, is logged and wrapped.
     */
    public Document process(Document samlpSoapRequestDom) throws FenlefenException {

	Document samlpSoapResponseDom = null;

	try {
	    // Create SAMLP interpreter
	    interpreter = SamlInterpreterFactory.createSamlpRequestInterpreter(samlpSoapRequestDom.getDocumentElement());
	    Trace.debug("SamlPdpProcessor.process: Interpreter class=" + interpreter.getClass().getName());

	    // Determine SAML version
	    samlVersion = interpreter.getSamlVersion();
	    Trace.debug("SamlPdpProcessor.process: SAML version=" + samlVersion);

	    // Set up SOAP version
	    VersionHandler version = new VersionHandler();
	    // The SOAP version comes from the whole document through VersionHandler, separately from
	    // the SAML version the interpreter reports.
	    soapVersion = version.getSoapVersion(samlpSoapRequestDom);
	    Trace.debug("SamlPdpProcessor.process: SOAP version=" + soapVersion);

	    Element samlpRequestEle = interpreter.getSamlpRequest(samlpSoapRequestDom);
	    int queryType = interpreter.getSamlpQueryType(samlpRequestEle);
	    Trace.debug("SamlPdpProcessor.process: queryType=" + queryType);

	    if (verifyRequestSignature) {
		Trace.debug("SamlPdpProcessor.process: Verifying request signature");
		// Check whether request is signed (the samlp:Request of SAML 1.x, the query of SAML 2.0)
		HashMap namespaces = new HashMap();
		// The XPath matches the first Signature child of any element in the interpreter's protocol
		// namespace anywhere in the document; it only decides whether to verify, while
		// verifySignature picks the signature from samlpRequestEle itself.
		namespaces.put("dsig", "http://www.w3.org/2000/09/xmldsig#");
		namespaces.put("samlp", interpreter.getSamlProtocolNamespace());
		XPath xpathForRequestSignature = new XPath("//samlp:*/dsig:Signature[1]", namespaces);
		SignatureFinder signatureFinder = new SignatureFinder(xpathForRequestSignature);
		List signatureEles = signatureFinder.findSignatures(samlpSoapRequestDom);
		if ((signatureEles != null) && (signatureEles.size() > 0)) {
		    // A failed check throws, ending process before any query processor is created.
		    verifySignature(samlpSoapRequestDom, samlpRequestEle, interpreter.getSamlpRequestIdFieldName());
		}
		else {
		    // With no matching signature, processing goes on without a request check.
		    Trace.debug("SamlPdpProcessor.process: Did NOT find signature for request, cannot verify");
		}
	    }

	    // Only use this when creating the response
	    requestID = interpreter.getSamlpRequestId(samlpRequestEle);
	    Trace.debug("SamlPdpProcessor.process: requestID=" + requestID);

	    Element query = interpreter.getSamlpQuery(samlpRequestEle,queryType);

	    if (verifyAssertionSignature) {
		Trace.debug("SamlPdpProcessor.process: Verifying evidence assertion signature");
		// Check the signature on the evidence assertion
		Element assertion = interpreter.getFirstAssertion(query);
		if (assertion != null) {
		    verifySignature(samlpSoapRequestDom, assertion, interpreter.getAssertionIdFieldName());
		}
	    }

	    // Get appropriate processor
	    SamlpQueryProcessor processor = SamlpQueryProcessorFactory.createQueryProcessor(queryType);

	    // Set SAML version and SOAP version
	    processor.setSamlVersion(samlVersion);
	    processor.setSoapVersion(soapVersion);

	    processor.setConfigOptions(respSigInWsBlockFlag, validityMillis, invalidIdFlag, 
				       invalidStatusFlag, invalidConditionsFlag, invalidDecisionFlag, invalidResourceFlag);
	    // Set response signer key
	    processor.setResponseSignerDetails(responseSignerKey, responseSignerCert, responseKeyName);
	    // Set assertion signer key
	    processor.setAssertSignerDetails(assertionSignerKey, assertionSignerCert, assertionKeyName);

	    // The actor goes in here, while the flag that decides whether it applies was passed
	    // through setConfigOptions.
	    samlpSoapResponseDom = processor.processRequest(query,interpreter,requestID,respSigWsBlockActor);

	} catch (FenlefenException e) {
	    throw e;
	} catch (Exception e) {
	    Trace.error(e);
	    throw new FenlefenException(e);
	}

	return samlpSoapResponseDom;
    }


    // Verify signature on an element, could be either evidence assertion
    // or saml request
    private void verifySignature(Document samlpSoapRequestDom, Element signedEle, String idFieldName) throws FenlefenException {
	Trace.debug("SamlPdpProcessor.verifySignature: Start to verify signature for " + signedEle.getNodeName());

	Element signatureEle = SignatureFinder.getSignatureElement(signedEle,0);
	if (signatureEle == null) {
	    Trace.debug("SamlPdpProcessor.verifySignature: No signature to verify");
	    return;
	}

	verifySignature(samlpSoapRequestDom, signatureEle, signedEle, idFieldName);
    }

    // Checks the signature with the key of the certificate found for it
    private void verifySignature(Document samlpSoapRequestDom, Element signatureEle, Element signedEle, String idFieldName) throws FenlefenException {
	XMLSignatureVerifier verifier = null;
	try {
	    Trace.debug("SamlPdpProcessor.verifySignature: Start to verify signature for " + signedEle.getNodeName());
	    Trace.debug("SamlPdpProcessor.verifySignature: Verify signature with Id=" + signatureEle.getAttribute("Id") );

	    CertificateFinder finder = new CertificateFinder();
	    CertToken token = finder.getCertificate(null, samlpSoapRequestDom, null, signatureEle);
	    if (token == null) {
		Trace.debug("SamlPdpProcessor.verifySignature: Unable to get certificate to verify the signature");
		throw new FenlefenException("Unable to get certificate to verify the signature");
	    }
	    X509Certificate signerCert = token.certificate;

	    verifier = new XMLSignatureVerifier();
	    // Marks the named attribute as a DOM ID so same-document references to it resolve to this
	    // element; this must come before verify.
	    signedEle.setIdAttribute(idFieldName, true);
	    // A false result becomes an exception naming the element.
	    if (!verifier.verify(signatureEle, signerCert)) {
		throw new FenlefenException("Signature verification failed for " + signedEle.getNodeName());
	    }

	} catch (FenlefenException e) {
	    // Same wrapping as process: FenlefenException passes through, and anything else is logged
	    // and wrapped.
	    throw e;
	} catch (Exception e) {
	    Trace.error(e);
	    throw new FenlefenException(e);
	}

    }

}
