/*
 * Parses an HTTP status line at the start of a byte array into protocol, numeric code and reason
 * text, leaving in end the offset of the first byte after the line and its CR/LF bytes, where the
 * headers begin. Each constructor parses at once, and malformed or truncated input surfaces as
 * FenlefenException. Example: "HTTP/1.1 404 Not Found\r\nX" gives protocol "HTTP/1.1", code 404,
 * description "Not Found" and end 24.
 */
package com.fenlefen.common.soap;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.trace.Trace;

import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;

public class HttpResponseStatus {
    static final char ASCII_0 = '0';
    static final char ASCII_9 = '9';
	private static final String RESPONSE_HEADER_UTF16LE = "Error in HTTP response: Header is encoded in UTF-16 (little-endian).";
	private static final String RESPONSE_HEADER_UTF16BE = "Error in HTTP response: Header is encoded in UTF-16 (big-endian).";
    
    private String protocol = "HTTP/1.0";
    private int retcode = 200;
    private String statusDesc = "";
	private int end = 0;
    
    /**
     * The string is turned into bytes with the platform default charset before parsing.
     */
    public HttpResponseStatus(String input) throws FenlefenException {
        this.parseStatus(input.getBytes());
    }
    
    public HttpResponseStatus(byte[] input) throws FenlefenException {
        parseStatus(input);
    }
    
    public int getEnd() {
    	return end;
    }
    
    public int getReturnCode() {
        return retcode;
    }
    
    public void setReturnCode(int retcode) {
        this.retcode = retcode;
    }
    
    public String getStatusDesc() {
        return statusDesc;
    }
    
    public String getProtocol() {
        return protocol;
    }
    
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
    
    /**
     * Input of at least three bytes that starts with a UTF-16 byte order mark is rejected with a
     * message naming the byte order.
     */
    private int parseStatus(byte[] data) throws FenlefenException {
        int len = data.length;
        int start = end = 0;
        try {
	        if (len > 2) {
		        // check if we have UTF-16
		        if (data[0] == (byte)0xFF && data[1] == (byte)0xFE) {
		        	throw new FenlefenException(RESPONSE_HEADER_UTF16LE);
		        } else if (data[0] == (byte)0xFE && data[1] == (byte)0xFF) {
		        	throw new FenlefenException(RESPONSE_HEADER_UTF16BE);
		        }
	        }
			while(data[end] != (byte)'\t' && data[end] != (byte)' ') {
	            end++;
	        }
	        setProtocol(new String(data, start, end-start, SoapBase.US_ASCII));
	        
	        end++;
	        while(data[end] == (byte)' ' || data[end] == (byte)'\t') {
	            end++;
	        }
	        start = end; // trim any whitespace
	        // The code is built digit by digit: "404" gives 4, then 40, then 404. With no digits
	        // at this point the code stays 0 and no error is raised.
	        retcode = 0;
	        while(data[end] >= (byte)ASCII_0 && data[end] <= (byte)ASCII_9) {	     
	            retcode = retcode * 10 + (((int)data[end])-ASCII_0);
	            end++;
	        }
	
	        while(data[end] == (byte)' ' || data[end] == (byte)'\t') {
	            end++;
	        }
	        start = end;
	        while(data[end] != (byte)'\r' && data[end] != (byte)'\n') {
	            end++;
	        }
	        statusDesc = new String(data, start, end-start, SoapBase.US_ASCII);
	        end++;
	        // Every following CR or LF byte is consumed, so blank lines directly after the status
	        // line are skipped as well.
	        while(data[end] == (byte)'\r' || data[end] == (byte)'\n') {
	            end++;
	        }
        } catch(java.lang.NumberFormatException nfe) {
            throw new FenlefenException("Unable to parse HTTP status code");
        } catch(IndexOutOfBoundsException ex) {
			String content = "<unknown content>";
			try {
				content = new String(data, 0, end, "US-ASCII");
			} catch (Exception ee) {
				// ignore
			}
			Trace.debug("failed header (" + content.length() + "): " + content);
            throw new FenlefenException("Malformed HTTP header (premature end of data)");
        } catch(NoSuchElementException e) {
            throw new FenlefenException("Malformed HTTP header");
        } catch (UnsupportedEncodingException unee) {
        	throw new FenlefenException("Unable to parse HTTP header: " + unee.getMessage());
        }
        return end;
    }
}
