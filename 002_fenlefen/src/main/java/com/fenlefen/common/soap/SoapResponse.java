/*
 * Holds an HTTP response that carries a SOAP envelope. It keeps the HTTP return code and a
 * separate status code that sorts failures such as authentication errors or SOAP faults. Building
 * from bytes reads the status line, then the header fields after it, then the envelope after the
 * headers. The status code is worked out afterwards, by setStatusCode or by SoapSession, and
 * getStatusCodeString turns it and the return code into text. Static helpers build SOAP 1.1 and
 * 1.2 fault text, and the read side finds Body, Fault and Text children by local name alone.
 */
package com.fenlefen.common.soap;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.util.Response;
import com.fenlefen.common.xml.XMLUtils;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class SoapResponse extends SoapMessage implements Response
{

	static final char ASCII_0 = '0';
	static final char ASCII_9 = '9';
	
	/*
	 * message strings for various error conditions
	 */
	private static final String RESPONSE_NO_CONTENT = "The SOAP response has no content!";
	private static final String RESPONSE_NO_ENVELOPE = "SOAP response has no Envelope element!";
	private static final String RESPONSE_NO_BODY = "SOAP response has no Body element!";
	private static final String ERROR = " Error";
	private static final String ERROR_HTTP_AUTH       = "General HTTP authentication failure.";
	private static final String ERROR_HTTP_BASIC      = "HTTP basic authentication failed.";
	private static final String ERROR_HTTP_DIGEST     = "HTTP digest authentication failed.";

	// Status Code values
	public static final int OK          = 0;
	public static final int CONNECT_ERROR  = 1;  // Failed to connect
	public static final int TRANSMIT_ERROR = 2;  // Failed to transmit data
	public static final int RECEIVE_ERROR  = 3;  // Failed to receive data
	public static final int HTTP_AUTHN_ERROR = 4; // Auth failure.
	public static final int HTTP_AUTHN_BASIC = 5; // Basic authentication failure.
	public static final int HTTP_AUTHN_DIGEST= 6; // Digest authentication failure.
	public static final int SSL_AUTHN_ERROR = 7; // SSL authentication failure.
	public static final int SSL_AUTHN_TRUST = 8; // SSL Untrusted server error.
	public static final int SSL_AUTHN_SERVER= 9; // SSL server authentication failure.
	public static final int HTTP_PROTOCOL_ERROR = 10; // HTTP protocol error.
	public static final int SOAP_PROTOCOL_ERROR = 11; // SOAP protocol error.

	private long duration = 0;
	/**
	 * Stays 200 until a status line is parsed or setReturnCode is called, so a response built from
	 * a header alone counts as successful.
	 */
	private int retcode = 200;
	private int status = OK;
	private String statusDesc;
	HttpResponseStatus httpStatus = null;
	
	
	
	public SoapResponse(HttpHeader header, InputStream inputstream) throws FenlefenException 
	{
		super(header, inputstream);
	}
	public SoapResponse(HttpHeader header, byte[] data) throws FenlefenException 
	{
		super(header, data);
	}

	public SoapResponse(InputStream inputstream) throws IOException, FenlefenException
	{
		construct(readInputStream(inputstream));
	}
	private void construct(byte[] data) throws FenlefenException
	{
		// Each stage starts where the one before it ended: the status line, then header fields
		// from getEnd, then the envelope from getHeaderEnd.
		httpStatus = new HttpResponseStatus(data);
		setReturnCode(httpStatus.getReturnCode());
		setProtocol(httpStatus.getProtocol());
		statusDesc = httpStatus.getStatusDesc();

		/*
		 * Extract HTTP headers from data.
		 */
		HttpHeader header = new HttpHeader(data, httpStatus.getEnd());
		setHeader(header);

		/*
		 * Parse SOAP envelope
		 */					

		int status = getReturnCode();

		// if abnormal status code, then may need to handle forgiving SOAP parsing
		if(status >= 400 && status <= 499) {


			// For 4xx replies any parse failure, unchecked errors included, is swallowed and an
			// empty envelope is put in its place. For every other code the FenlefenException
			// propagates.
			try {
				parse(data, header.getHeaderEnd());
			} catch (Throwable t) {
				setSoapEnvelope(new SoapEnvelope(header, "", "iso-8859-1"));		
			}
		} else {
			parse(data, header.getHeaderEnd());
		}
	}
	
	public SoapResponse(byte[] data) throws FenlefenException
	{
		construct(data);		
	}
	public SoapResponse(HttpHeader header)
	{
		super(header);
	}

	public int getReturnCode()
	{
		return retcode;
	}
	public void setReturnCode(int code)
	{
		this.retcode = code;
	}
	// used to indicate specific error not detectable from returncode
	// returns 0 (OK) if no error was determined
	public int getStatusCode()
	{
		return status;
	}
	/**
	 * A 401 is split by the start of WWW-Authenticate, compared case-sensitively. Otherwise a SOAP
	 * fault takes precedence over the return code: a 500 with a Fault gives 11, a 500 without one
	 * gives 10, and a 200 without a fault resets to OK.
	 */
	public void setStatusCode()
	{
		if (retcode == 401) { // Unauthorized
			HttpHeader header = getHeader();
			String auth = header.getField("WWW-Authenticate");
			if (auth != null && auth.startsWith("Basic")) {
				Trace.error(ERROR_HTTP_BASIC);
				status = HTTP_AUTHN_BASIC;
			}
			else if (auth != null && auth.startsWith("Digest")) {
				Trace.error(ERROR_HTTP_DIGEST);
				status = HTTP_AUTHN_DIGEST;
			}
			else {
				Trace.error(ERROR_HTTP_AUTH);
				status = HTTP_AUTHN_ERROR;
			}
		}
		else {
			SoapEnvelope soap = getSoapEnvelope();
			if (soap != null && soap.isSoapFault()) {
				status = SOAP_PROTOCOL_ERROR;
			}
			// Malformed HTTP response. no remote call failure logged for now.
			else if (retcode != 200) {
				status = HTTP_PROTOCOL_ERROR;
			}
			else {
				status = OK;
			}
		}
		Trace.debug("set status code to " + status);
	}
	public void setStatusCode(int code)
	{
		this.status = code;
	}
	public String getStatusDesc()
	{
		return statusDesc;
	}
	public long getResponseTime()
	{
		return duration;
	}

	public void setResponseTime(long duration)
	{
          this.duration = duration;
	}

    /**
     * Builds SOAP 1.1 fault text. Each of the four elements is written only when its value is
     * non-empty, and the value is XML-escaped, so a null actor leaves out faultactor.
     */
    public static String createFault(String code, String string, String actor, String detail)
    {
        StringBuffer msg = new StringBuffer();
        msg.append("<soap:Envelope xmlns:soap=\"");
        msg.append("http://schemas.xmlsoap.org/soap/envelope/");
        msg.append("\">\n");
        msg.append("  <soap:Body>\n");
        msg.append("    <soap:Fault>\n");
        createFaultElement(msg, "faultcode", code);
        createFaultElement(msg, "faultstring", string);
        createFaultElement(msg, "faultactor", actor);
        createFaultElement(msg, "detail", detail);
        msg.append("    </soap:Fault>\n");
        msg.append("  </soap:Body>\n");
        msg.append("</soap:Envelope>\n");
        return msg.toString();
    }    

    /**
     * Builds SOAP 1.2 fault text. The Code value is written as soap:Sender, the Reason text holds
     * the escaped string tagged with the given locale, and Node and Detail are soap-prefixed
     * elements that are added only when non-empty.
     */
    public static String createFault12(String code, String string, String actor, String detail, String locale)
    {
        StringBuffer msg = new StringBuffer();
        msg.append("<soap:Envelope xmlns:soap=\"");
        msg.append("http://www.w3.org/2003/05/soap-envelope");
        msg.append("\">\n");
        msg.append("  <soap:Body>\n");
        msg.append("    <soap:Fault>\n");
        msg.append("      <soap:Code>\n");
        msg.append("        <soap:Value>soap:Sender</soap:Value>\n");
        msg.append("      </soap:Code>\n");
        msg.append("      <soap:Reason>\n");
        msg.append("        <soap:Text ");
        msg.append("xml:lang=\"");
        msg.append(locale);
        msg.append("\">");
        msg.append(XMLUtils.escape(string));
        msg.append("</soap:Text>\n");
        msg.append("      </soap:Reason>\n");
        String product = "Example Gateway";
        if ((product != null) && (product.length() > 0)) 
            createElement(msg, "Node", product);
        if ((detail != null) && (detail.length() > 0))
            createElement(msg, "Detail", detail);
        msg.append("    </soap:Fault>\n");
        msg.append("  </soap:Body>\n");
        msg.append("</soap:Envelope>\n");
        return msg.toString();
    }    

    /**
     * Replaces the current envelope with a SOAP 1.1 fault built from the arguments and keeps the
     * old envelope's header. The return code becomes 500.
     */
    public void setFault(String code, String string, String actor, String detail)
    {
        String fault = createFault(code, string, actor, detail);
        HttpHeader header = envelope.getHeader();
        envelope = new SoapEnvelope(header, fault, "utf-8");
        // Only when attachments exist are they cleared and the envelope's header set again as the
        // message header.
        if (attachments.size() > 0) {
            attachments.clear();
            setHeader(header);
        }
        setReturnCode(500);
    }

	private static void createFaultElement(StringBuffer msg, String name, String value)
	{
		if (value == null || value.length() == 0) return;

		msg.append("      <");
		msg.append(name);
		msg.append('>');
		msg.append(XMLUtils.escape(value));
		msg.append("</");
		msg.append(name);
		msg.append(">\n");
	}

	private static void createElement(StringBuffer msg, String name, String value)
	{
		if (value == null || value.length() == 0) return;

		msg.append("      <soap:");
		msg.append(name);
		msg.append('>');
		msg.append(XMLUtils.escape(value));
		msg.append("</soap:");
		msg.append(name);
		msg.append(">\n");
	}



	/**
	 * Returns null when Body has no Fault child. Otherwise it returns the SOAP 1.1 faultstring
	 * text, or else the SOAP 1.2 Reason/Text text, or an empty string when Reason or Text is
	 * missing. A missing envelope or Body raises IOException.
	 */
	public String getFaultString() throws IOException
	{
		Element fault = findFaultElement();
		if (fault == null) return null;

		Element string = findElement(fault, "faultstring");
		if (string == null) {
			// SOAP 1.2
			Element reason = findElement(fault, "Reason");
			if (reason == null) return "";
			Element text = findElement(reason, "Text");
			if (text == null) return "";
			return getElementContents(text);
			
		} else {
			// SOAP 1.1
			return getElementContents(string);
		}
	}
	/**
	 * Joins only direct Text children, which include CDATA sections because those are Text nodes,
	 * and trims the result. Text inside nested elements is skipped, so "<faultstring> a <b>x</b>
	 * </faultstring>" gives "a".
	 */
	private String getElementContents(Element element)
	{
		StringBuffer buf = new StringBuffer();

		NodeList children = element.getChildNodes();
		for (int i=0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node instanceof Text) {
				Text text = (Text) node;
				buf.append(text.getNodeValue());
			}
		}

		return buf.toString().trim();
	}
	private Element findFaultElement() throws IOException
	{
		SoapEnvelope env = getSoapEnvelope();

		if(env == null) {
			throw new IOException(RESPONSE_NO_CONTENT);			
		}
		Document dom;

		try {
			dom = env.getDocument();
		} catch (FenlefenException ve) {
			throw new IOException(ve.getMessage());
		}

		Element envelope = dom.getDocumentElement();
		if (envelope == null) throw new IOException(RESPONSE_NO_ENVELOPE);

		Element body = findElement(envelope, "Body");
		if (body == null) throw new IOException(RESPONSE_NO_BODY);

		return findElement(body, "Fault");
	}
	/**
	 * Returns the first direct child whose local name matches, whatever its prefix or namespace.
	 * Non-element children never match, because they give an empty name.
	 */
	private Element findElement(Element element, String localname)
	{
		NodeList children = element.getChildNodes();
		for (int i=0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (getLocalName(node).equals(localname)) return (Element) node;
		}

		return null;
	}

	private String getLocalName(Node node)
	{
		if (!(node instanceof Element)) return "";
		Element element = (Element) node;

		// Elements built without namespace support have a null local name, so the prefix is cut
		// from the qualified name instead: soap:Fault becomes Fault.
		String name = element.getLocalName();
		if (name != null) return name;
		name = element.getNodeName();
		if (name == null) return "";

		int col = name.indexOf(':');
		if (col < 0) return name;
		return name.substring(col + 1);
	}

	/**
	 * Code 10 with return code 502 gives "HTTP 502 Fault Error". With return code 0 the number is
	 * left out, giving "HTTP Fault Error". Codes outside 0 to 11 give "Unknown".
	 */
	public static String getStatusCodeString(int code, int httpReturnCode)
	{
		switch(code)
		{
		case OK: return "OK";
		case CONNECT_ERROR: return "Connection Error";
		case TRANSMIT_ERROR: return "Transmission Error";
		case RECEIVE_ERROR: return "Recieve Error";
		case HTTP_AUTHN_ERROR: return "HTTP Client Authentication Error";
		case HTTP_AUTHN_BASIC: return "HTTP Basic Authentication Error";
		case HTTP_AUTHN_DIGEST: return "HTTP Digest Authentication Error";
		case SSL_AUTHN_ERROR: return "SSL Authentication Error";
		case SSL_AUTHN_TRUST: return "SSL Untrusted Server Error";
		case SSL_AUTHN_SERVER: return "SSL Server Authentication Error";
		case HTTP_PROTOCOL_ERROR: return "HTTP" + (httpReturnCode != 0? " " + httpReturnCode : "") + " Fault" + ERROR;
		case SOAP_PROTOCOL_ERROR: return "SOAP" + (httpReturnCode != 0? " " + httpReturnCode : "") + " Fault" + ERROR;
		default: return "Unknown";
		} 
	}

	public String getStatusCodeString()
	{
		return getStatusCodeString(getStatusCode(), getReturnCode());
	}

	public HttpResponseStatus getHttpStatus() {
		return httpStatus;
	}

	public void setHttpStatus(HttpResponseStatus status) {
		httpStatus = status;
	}

}
