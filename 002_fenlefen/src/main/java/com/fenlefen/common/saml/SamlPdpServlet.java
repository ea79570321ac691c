/*
 * Serves SAML protocol requests over HTTP, handling GET the same as POST. It pulls the single XML
 * body from the request and configures a SamlPdpProcessor from the request parameters and from
 * signer users named in the servlet's init parameters. The processor's response document is then
 * written back. Request parameters double as processor settings, so each call builds a fresh
 * processor. Processor and I/O failures become an HTTP 500 reply carrying a SOAP 1.1 fault.
 */
package com.fenlefen.common.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.CompoundBody;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.mime.XMLBody;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.store.user.User;
import com.fenlefen.store.user.UserStore;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class SamlPdpServlet
    extends HttpServlet
{
    // Users whose keys sign responses and assertions, set by the deployment
    private String responseSigner;
    private String assertionSigner;

    public void init(ServletConfig config)  {
        Trace.info("Starting SamlPdpServlet...");
        responseSigner = config.getInitParameter("ResponseSigner");
        assertionSigner = config.getInitParameter("AssertionSigner");
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) {
	doPost(request,response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) {
	Trace.debug("SamlPdpServlet.doPost: Received request");

	// This is a SOAP class so set the content
	response.setContentType(" text/xml; charset=\"utf-8\"");

	// Convert the servlet request parameters to a Properties object for convenience
	Properties props = new Properties();
	// getParameter returns only the first value of each parameter, so repeated parameters keep
	// their first value.
	for (Enumeration<String> en = request.getParameterNames(); en.hasMoreElements(); ) {
	    String name = en.nextElement();
	    String value = request.getParameter(name);
	    props.setProperty(name, value);
	}

	try {
	    // Re-create the header set and body from the request
	    Enumeration<String> headerNames = request.getHeaderNames();
	    HeaderSet hs = new HeaderSet(); // Empty header set

	    // Now add all the headers from the request
	    while (headerNames.hasMoreElements()) {
		String headerName = headerNames.nextElement();
		for (Enumeration<String> vals = request.getHeaders(headerName); vals.hasMoreElements();)
		    hs.setHeader(headerName, (String)vals.nextElement());
	    }

	    ContentType ct = (ContentType)hs.getParsed(ContentType.parser);

	    Body b = Body.create(hs, ct, new InputStreamContentSource(request.getInputStream()));
	    CompoundBody mp = null;

	    // There should be a single XML body
	    if (b instanceof CompoundBody) {
		mp = (CompoundBody)b;
		b = mp.getStartPart();
	    }

	    // A non-XML body, or a non-XML start part, gets a fault reading "Invalid XML" and nothing
	    // is processed.
	    if (!(b instanceof XMLBody)) {
		sendSoapFault(response,"Invalid XML");
		return;
	    }

	    XMLBody xb = (XMLBody)b;
	    Document samlpSoapRequestDom = xb.getDocument();

	    // All request parameters become processor properties, so settings such as ValiditySecs or
	    // InvalidId come from the caller's query or form.
	    SamlPdpProcessor samlPdp = new SamlPdpProcessor(props);

	    // Determine whether to include certs with signature in response
	    String includeSigCertResp = props.getProperty("IncludeSigCertResp", "Y");
	    boolean includeSigCertRespFlag = true;
	    if (!includeSigCertResp.equalsIgnoreCase("Y")) {
		includeSigCertRespFlag = false;
	    }
	    Trace.debug("SamlPdpServlet: IncludeSigCertResp="+includeSigCertRespFlag);

	    // Determine whether to include certs with signature in assertion
	    String includeSigCertAssert = props.getProperty("IncludeSigCertAssert", "Y");
	    boolean includeSigCertAssertFlag = true;
	    if (!includeSigCertAssert.equalsIgnoreCase("Y")) {
		includeSigCertAssertFlag = false;
	    }
	    Trace.debug("SamlPdpServlet: IncludeSigCertAssert="+includeSigCertAssertFlag);

	    PersonalInfo responseCreds = null;
	    String signResponseUsername = responseSigner;
	    // The user's "certificate" reference selects the PersonalInfo in CertStore that supplies
	    // both the private key and the certificate.
	    if (signResponseUsername != null) {
		Trace.debug("SamlPdpServlet: ResponseSigner="+signResponseUsername);
		User user = UserStore.getUser(signResponseUsername);
		responseCreds = CertStore.getInstance().getPersonalInfo(user.getEntity().getReferenceValue("certificate"));
		if (! includeSigCertRespFlag) {
		    // Specify the subject DN instead of cert
		    samlPdp.setResponseSigner(responseCreds.privateKey, responseCreds.certificate.getSubjectDN().getName());
		}
		else {
		    samlPdp.setResponseSigner(responseCreds.privateKey, responseCreds.certificate);
		}
	    }
	    PersonalInfo assertionCreds = null;
	    String signAssertionUsername = assertionSigner;
	    if (signAssertionUsername != null) {
		Trace.debug("SamlPdpServlet: AssertionSigner="+signAssertionUsername);
		User user = UserStore.getUser(signAssertionUsername);
		assertionCreds = CertStore.getInstance().getPersonalInfo(user.getEntity().getReferenceValue("certificate"));
		if (! includeSigCertAssertFlag) {
		    // Specify the subject DN instead of cert
		    samlPdp.setAssertionSigner(assertionCreds.privateKey, assertionCreds.certificate.getSubjectDN().getName());
		}
		else {
		    samlPdp.setAssertionSigner(assertionCreds.privateKey, assertionCreds.certificate);
		}
	    }

	    // Determine whether to check signature on request
	    String checkSig = props.getProperty("CheckReqSig","Y");
	    Trace.debug("SamlPdpServlet: CheckReqSig="+checkSig);
	    if (!checkSig.equalsIgnoreCase("Y")) {
		samlPdp.setVerifyRequestSignature(false);
	    }

	    // Determine whether to check signature on assertion
	    checkSig = props.getProperty("CheckAssertSig","Y");
	    Trace.debug("SamlPdpServlet: CheckAssertSig="+checkSig);
	    if (!checkSig.equalsIgnoreCase("Y")) {
		samlPdp.setVerifyAssertionSignature(false);
	    }

	    // A FenlefenException from here is caught below and its message becomes the fault detail.
	    Document samlpSoapResponseDom = samlPdp.process(samlpSoapRequestDom);

	    ServletOutputStream os = response.getOutputStream();

	    // The response is written as UTF-8 text/xml with no extra headers.
	    XMLBody xbResponse = new XMLBody(null, Body.CT_TEXT_XML_UTF8, samlpSoapResponseDom);
	    xbResponse.writeContent(os, 0);

	} catch (FenlefenException e) {
	    Trace.error(e);
	    sendSoapFault(response,e.getMessage());
	} catch (IOException ioe) {
	    ioe.printStackTrace();
	    sendSoapFault(response,"UIO Exception: " + ioe.getMessage());
	}
    }

    /**
     * Sets status 500 before writing the fault; an IOException while writing is only logged.
     */
    private void sendSoapFault(HttpServletResponse response, String err) {
	try {
	    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    PrintWriter writer = response.getWriter();

	    String fault = createSoapFault(err);
	    writer.write(fault);
	} catch (IOException e) {
	    Trace.error(e);
	}
    }

    /**
     * faultcode, faultstring and faultactor are fixed texts, and only err varies, going into
     * detail inside a SOAP 1.1 envelope.
     */
    private String createSoapFault(String err) {
	StringBuffer msg = new StringBuffer();

	msg.append("<soap:Envelope xmlns:soap=\"");
	msg.append("http://schemas.xmlsoap.org/soap/envelope/");
	msg.append("\">\n");

	msg.append("  <soap:Body>\n");
	msg.append("    <soap:Fault>\n");

	createElement(msg,"faultcode","fault");
	createElement(msg,"faultstring","error");
	createElement(msg,"faultactor","actor");
	createElement(msg,"detail",err);

	msg.append("    </soap:Fault>\n");
	msg.append("  </soap:Body>\n");
	msg.append("</soap:Envelope>\n");

	return msg.toString();
    }

    private void createElement(StringBuffer msg, String name, String value) {
	// A null or empty value omits the element entirely; for example, an exception with a null
	// message yields a fault with no detail element.
	if ((value == null) || (value.length() == 0)) {
	    return;
	}

	msg.append("      <soap:");
	msg.append(name);
	msg.append('>');
	// Escape markup so the value cannot alter the fault document
	msg.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
	msg.append("</soap:");
	msg.append(name);
	msg.append(">\n");
    }

}
