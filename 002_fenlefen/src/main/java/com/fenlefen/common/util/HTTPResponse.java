/*
 * Holds one HTTP reply: its status code, header map, decoded body, charset name and an elapsed
 * time. The stream constructor reads the whole reply into bytes and takes the status code from the
 * first line. It then hands the rest to HttpHeader to find where the headers end, and decodes
 * everything after that point as the body. The no-argument constructor starts with an empty header
 * map and a 200 status, and callers fill the other fields through the setters.
 */
package com.fenlefen.common.util;

import com.fenlefen.common.soap.HttpHeader;
import com.fenlefen.common.soap.SoapBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.StringTokenizer;

/*
 * Parsed HTTP response, plus a number of HTTP and SOAP Fault error constants
 *
 */
public class HTTPResponse extends SoapBase {
    //error codes for use by API's to provide status messages to UI    
    public static final int OK = 0;

    /**
     * These result codes are plain distinct ints for callers to report with; this class never
     * stores one, so they stay apart from the HTTP status held in retcode.
     */
    public static final int CONNECT_ERROR = 1;
    public static final int TRANSMIT_ERROR = 2;
    public static final int RECEIVE_ERROR = 3;


    public static final int HTTP_AUTHN_ERROR = 4;
    public static final int HTTP_AUTHN_BASIC = 5;
    public static final int HTTP_AUTHN_DIGEST = 6;


    public static final int SSL_AUTHN_ERROR = 7;
    public static final int SSL_AUTHN_TRUST = 8;
    public static final int SSL_AUTHN_SERVER = 9;


    public static final int HTTP_PROTOCOL_ERROR = 10;
    public static final int SOAP_PROTOCOL_ERROR = 11;

    //messages
    private static final String RESPONSE_HEADER_UTF16LE = "Error in HTTP response: Header is encoded in UTF-16 (little-endian)."; //NOI18N
    private static final String RESPONSE_HEADER_UTF16BE = "Error in HTTP response: Header is encoded in UTF-16 (big-endian)."; //NOI18N

    /**
     * Defaults to 200, so a response built with the no-argument constructor reads as successful
     * until setReturnCode changes it.
     */
    private int retcode = HttpURLConnection.HTTP_OK; 
    private HttpHeader headers;
    private String body = null;
    private String encoding = null;
    /**
     * HTTPConnection.postData stores here the milliseconds from before its first send attempt to
     * the parsed reply.
     */
    private int time = 0;

    public HTTPResponse() {
        headers = new HttpHeader();
    }
    
    public HTTPResponse(InputStream input) throws UnsupportedEncodingException , IOException {

        
         // Read the input stream from the web, then parse through the header to find relevant fields 
        byte[] raw = readInputStream(input);
        
        //return status/protocol
        int statusEnd = parseStatus(raw);
        
        //headers
        headers = new HttpHeader(raw, statusEnd);
        int headerIndex = headers.getHeaderEnd();
        
        encoding = getEncoding(headers, raw, 0, raw.length);
        // Decodes from headerIndex to the end with the charset name chosen above; a name the JVM
        // does not know raises UnsupportedEncodingException.
        this.body = new String(raw, headerIndex, raw.length - headerIndex, encoding);
    }
    
    /**
     * Sets retcode and returns the offset just past the status line and its run of CR and LF
     * bytes. For "HTTP/1.1 200 OK\r\n" the first token is skipped and the second, 200, is parsed.
     * A line with fewer than two tokens, or a non-numeric code, throws a runtime exception from
     * StringTokenizer or Integer.parseInt.
     */
    private int parseStatus(byte[] data) throws UnsupportedEncodingException {

        int len = data.length;
        //find the end of the status line
        int pos = 0;
        while(pos < len && data[pos] != '\r' && data[pos] != '\n') {
            pos++;
        }
        
        while(pos < len && (data[pos] == '\r' || data[pos] == '\n')) {
            pos++;
        }
        
        // A leading UTF-16 byte order mark means the status line cannot be read as ASCII, so
        // either mark is rejected before decoding.
        if(len > 2) {
            //check for UTF16 byte order marks here
            if (data[0] == (byte) 0xff && data[1] == (byte) 0xfe) {
                throw new UnsupportedEncodingException(RESPONSE_HEADER_UTF16BE);
            }
            

            if (data[0] == (byte) 0xfe && data[1] == (byte) 0xff) {
                throw new UnsupportedEncodingException(RESPONSE_HEADER_UTF16LE);
            }  
        }
        
        String post = new String(data, 0, pos, US_ASCII);
        StringTokenizer tokens = new StringTokenizer(post, " \r\n");
        
        //1st token represents version - ignore for now
        tokens.nextToken();
        
        this.retcode = Integer.parseInt(tokens.nextToken());
                
        return  pos;
    }
    
    public void setResponseTime(int time) {
        this.time = time;
    }
    
    public int getResponseTime() {
        return this.time;
    }
    
    public String getEncoding() {
        return this.encoding;
    }
    
    public HttpHeader getHeaders() {
        return this.headers;
    }
    
    public void setHeaders(HttpHeader headers) {
        this.headers = headers;
    }
    
    public String getBody() {
        return this.body;
    }
    
    public void setBody(String body) {
        this.body = body;
    }

    public void setValue(String name, String value) {
        headers.put(name, value);
    }
    
    public String getValue(String name) {
        return (String)headers.get(name);
    }
    
    public void setReturnCode(int code) {
        this.retcode = code;
    }
        
    public int getReturnCode() {
        return this.retcode;
    }
}
