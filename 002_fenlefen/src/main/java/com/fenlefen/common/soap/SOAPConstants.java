/*
 * Shared string constants for building and reading SOAP over HTTP: envelope element and attribute
 * names, XML and URL punctuation, HTTP header names, header keywords and a ready-made prefix for a
 * 200 response. Classes that implement the interface can use the names unqualified. Several
 * values, such as CONTENT_TYPE and HOST, repeat constants of HttpHeader.
 */
package com.fenlefen.common.soap;

public interface SOAPConstants 
{
	/**
	 * The SOAP 1.1 actor URI that addresses the next node to handle the message.
	 */
	public static final String NEXT_ACTOR  = "http://schemas.xmlsoap.org/soap/actor/next";
	public static final String ACTOR = "actor";
	public static final String HEADER = "Header";
	public static final String BODY =  "Body";
	public static final String SIGNATURE =  "Signature";
	public static final String ENVELOPE = "Envelope";
	public static final String POST = "POST";
	public static final String SPACE = " ";
	public static final String XMLNS = "xmlns";
	public static final String RIGHT_ANGLE = ">";
	public static final String LEFT_ANGLE = "<";
	public static final String FWD_SLASH = "/";
	public static final String EQUALS = "=";
	public static final String SEPARATOR = "?";
	public static final String COLON = ":";
	/**
	 * A char rather than a String, unlike the other punctuation constants.
	 */
	public static final char QUOTE = '\"';

	public static final String PATH = "path";
	public static final String FWD = "fwd";
	public static final String VIA = "via";
	public static final String TO = "to";
	public static final String REV = "rev";
	public static final String NULL = "";

	public static final String NORMAL_SOAP = "NormalSoap";
	public static final String TARGET_ERROR = "TargetError";

	//HTTP Headers
	public static final String ACCEPT_LANG = "Accept-Language";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CONTENT_LEN = "Content-Length";
	public static final String SOAPACTION = "SOAPAction";
	public static final String ACCEPT = "Accept";
	public static final String USER_AGENT = "User-Agent";
	public static final String HOST = "Host";
	public static final String CONNECTION = "Connection";
	public static final String CACHE_CONTROL = "Cache-Control";
	public static final String COOKIE = "Cookie";
	
	// Proprietary Headers
	public static final String NOTRANSFORM = "NoTransform";
	public static final String NOROUTING = "NoRouting";
	public static final String WSTYPE = "WSType";

	public static final String ACTORTYPE = "ActorType";
	public static final String NORMALTYPE = "NormalType";
	public static final String NEVER = "Never";
	public static final String NONE = "None";
	public static final String PASS = "Pass";
	public static final String FAIL = "Fail";
	public static final String PRIORITY = "priority";
	public static final String ORIGINAL = "1";
	public static final String TRANSFORMED = "0";
	public static final String MULTIPART = "multipart";
	public static final String PROTOCOL = "protocol";
	public static final String TEXT_HTML = "text/html";
		
	public static final String COLON_SLASH_SLASH = "://";
	public static final String 	CRLF = "\r\n";
	public static final String HTTP_OK = "HTTP/1.1 200 OK";
	public static final String SERVER_VORDELSECURE = "Server: FenlefenSecure";
	/**
	 * The leading space lets "Content-Type" + ":" + this value read Content-Type: text/xml;
	 * charset="utf-8", as STANDARD_RETURN_HEADERS builds it; DEFAULT_CONTENT holds the same text.
	 */
	public static final String TEXT_XML_UTF8 = " text/xml; charset=\"utf-8\"";
	/**
	 * Joins the status line, a Server line and a Content-Type line with CRLF and ends with
	 * "Content-Length:" with no value, no trailing space and no terminating CRLF, so the length, a
	 * CRLF and a blank line still have to follow before any body.
	 */
	public static final String STANDARD_RETURN_HEADERS = HTTP_OK + CRLF + SERVER_VORDELSECURE + CRLF+
											CONTENT_TYPE + ":" + TEXT_XML_UTF8 + CRLF +
											CONTENT_LEN + ":";

	public static final String WSNAMESPACE = "http://schemas.xmlsoap.org/rp";
	public static final String DEFAULT_ENCODING = "utf-8";
	public static final String DEFAULT_CONTENT = " text/xml; charset=\"utf-8\"";

}
