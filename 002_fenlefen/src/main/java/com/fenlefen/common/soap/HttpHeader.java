/*
 * Parses a raw block of header lines into the case-insensitive field table and records the offset
 * where the body begins, which getHeaderEnd returns. Parsing skips a first line containing
 * "HTTP/1", unfolds continuation lines and stops at the first empty line. Alongside the fields it
 * carries values set by callers: URI, encoded URI, verb and protocol, plus a locale derived from
 * Accept-Language on demand. writeTo sends toString's text encoded as US-ASCII.
 */
package com.fenlefen.common.soap;

import com.fenlefen.common.Constants;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

public class HttpHeader extends CaseInsensitiveHashtable implements Constants {
    protected String uri = null;
    protected String encodedUri = null;
    protected String verb = "POST";
    private Locale locale = null;
	/**
	 * Offset of the first body byte after parsing; stays 0 for headers built without raw input.
	 */
	private int skip = 0;
    
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String CRLF = "\r\n";

    protected static final byte CR = (byte)'\r';
    protected static final byte LF = (byte)'\n';
    protected static final byte COLON = (byte)':';
    
    protected static final String US_ASCII = SoapBase.US_ASCII;
    
        protected static final String CONTENT_TYPE = "Content-Type";
        protected static final String CONTENT_ID = "Content-Id";
        protected static final String HOST = "Host";
    protected String protocol = "HTTP/1.0";
    
    
    public HttpHeader(String input) {
        try {
			skip = parseHeaders(input.getBytes(US_ASCII), 0);
		} catch (UnsupportedEncodingException e) {
		}
    }
    
    public HttpHeader(byte[] raw, int start) {
    	skip = parseHeaders(raw, start);
    }
    
    public int getHeaderEnd() {
    	return skip;
    }
    
    public HttpHeader() {
        super();
        
    }
    
    /**
     * Only the fields, uri and verb are copied; protocol, encodedUri and locale keep their
     * defaults.
     */
    public HttpHeader(HttpHeader copy) {
        super(copy);
        uri = copy.uri;
        verb = copy.verb;
    }
    
    public HttpHeader(Hashtable copy) {
        super(copy);
    }

    public void setLocale(Locale locale) {
    	this.locale = locale;
    }
    
    /**
     * Uses only the first comma-separated Accept-Language entry: "fr-CA,en;q=0.8" gives lang "fr"
     * (at most two letters before the dash) and country "CA" (at most two after it), while "en"
     * gives Locale("en", ""). The result is cached in locale, and with no usable header the
     * fallback is Locale.ENGLISH.
     */
    public Locale getLocale() {
    	if (locale == null) {
	    	String languages = getField("Accept-Language");
	    	if (languages != null) {
				StringTokenizer tokens = new StringTokenizer(languages, ",");
				if (tokens.hasMoreTokens()) {
					String token = tokens.nextToken();
					int dash = token.indexOf('-');
					String lang = token.substring(0, Math.min(2, dash > 0 ? dash : token.length()));
					String country = "";
					if (dash > 0) {
						country = token.substring(dash+1, Math.min(dash+3, token.length()));
					}
					locale = new Locale(lang, country);
				}
			}
	    }
	    if (locale == null) {
	    	locale = Locale.ENGLISH;
    	}
    	return locale;
    }
    
    
    /**
     * Skips one CRLF pair, then any spaces and tabs; reading past the array throws
     * ArrayIndexOutOfBoundsException, which parseHeaders catches.
     */
    private static int skipLWS(byte[] raw, int offset) {
        if (raw[offset] == CR && raw[offset+1] == LF) offset += 2;
        while(raw[offset] == ' ' || raw[offset] == '\t') {
            offset++;
        }
        return offset;
    }
    
    private static final byte httpMatch[] = {'H','T','T','P','/','1'};
    
     /**
      * Returns the offset just past the blank line that ends the headers, or the offset reached
      * when the data runs out; an out-of-range read is logged and the offset reached so far is
      * returned.
      */
     private int parseHeaders(byte[] raw, int start) {
        int off = start;
        byte c;
        int httpOff = 0;
        
        try {
        	// seek "HTTP/1"
        	while(true) {
        		c = raw[off];
        		if (c == LF) break;
        		if (c != httpMatch[httpOff]) {
        			off -= httpOff;
        			httpOff = 0;
        		} else {
        			httpOff++;
        			if (httpOff == httpMatch.length) {
        				while(raw[off] != LF) off++;
	        			start = off+1;
	        			break;
		        	}
        		}
        		off++;
        	}
            
	        while(true) {
	            off = start;
	            if (off >= raw.length) return start;
	            c = raw[off];
	            // A CR, LF or zero byte at the start of a line marks the end of the header block.
	            if (c == CR || c == LF || c == 0) {
	                break;
	            }
	            while(raw[off] != COLON) {
	                off++;
	            }
	            String name = new String(raw, start, off-start, US_ASCII);
	            StringBuffer value = new StringBuffer();
	            start = off+1;
	            off = start;
	            // Reads the value and any folded continuation lines, joining them with one space.
	            // Trace for "Content-Id: <a>\r\n\r\nBODY" from 0: the value "<a>" ends at the CR
	            // at 15, off advances past the LF to the CR at 17, which is neither space nor tab,
	            // so the field ends and the next pass sees that CR.
	            while(true) {
	            	off = skipLWS(raw, off);
	                start = off; // trim leading spaces
	                while(off < raw.length && raw[off] != CR && raw[off] != LF) off++;
	                value.append(new String(raw, start, off-start, US_ASCII));
	                if(off < raw.length-1) c = raw[++off];
	                if (off < raw.length-1 && (c == LF || c == CR)) c = raw[++off]; // skip line feed/carriage returns
	                
	                if (off == raw.length) break; // end of data
	                
	                if (c != ' ' && c != '\t') {
	                    break;
	                }
	                value.append(" ");
	            }
	            setField(name.trim(), value.toString());
	            start = off;
	        }
	        
	        // Steps past the blank line; in the example start becomes 18, then 19 because an LF
	        // follows, which is where "BODY" begins.
	        start = off+1;
	        if (c == CR && raw[start] == LF) start++;
        } catch(UnsupportedEncodingException unee) {
        } catch (ArrayIndexOutOfBoundsException aiobe) {
        	Trace.error(aiobe);
        }
        return start;
    }
    
    /**
     * Returns the lower-cased keys, unlike getFieldNames, which gives the names as first set.
     */
    public String[] getNames() {
        Object[] keys = keySet().toArray();
        int length = keys.length;
        String[] names = new String[length];
        for (int i = 0; i < length; i++) {
        	names[i] = (String)keys[i]; 
        }
        return names;
    }
    
    public void setContentId(String id) {
        setField(CONTENT_ID, id);
    }
    
    public String getContentId() {
        return getField(CONTENT_ID);
    }
    
    public void setContentType(String type) {
        setField(CONTENT_TYPE, type);
    }
    
    public String getContentType() {
        return getField(CONTENT_TYPE);
    }
    
    public void setSOAPAction(String soapAction) {
        setField("SOAPAction", soapAction);
    }
    
    public String getSOAPAction() {
        return getField("SOAPAction");
    }
    public void removeSoapAction() {
    	removeField("SOAPAction");
    }
    
    /**
     * Returns -1 when the field is missing or not a plain integer; "12 " with a trailing space
     * also gives -1.
     */
    public int getContentLength() {
        String len = getField(CONTENT_LENGTH);
        if(len == null) 
            return -1;
        
        try {
            return Integer.valueOf(len).intValue();
        } catch (Exception ex) {
            return -1;
        }
    }
    
    public String getHost() {
        return getField(HOST);
    }
    
    public void setHost(String host) {
        setField(HOST, host);
    }
    
    public String getProtocol() {
        return protocol;
    }
    
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
    
    public String getURI() {
        return uri;
    }
    
    public void setURI(String aUri) {
        uri = aUri;
    }
    
    public String getEncodedURI() {
    	return encodedUri;
    }
    
    public void setEncodedURI(String aUri) {
    	encodedUri = aUri;
    }
    
    public String getVerb() {
        return verb;
    }
    
    public void setVerb(String verb) {
        this.verb = verb;
    }
    
    public void writeTo(OutputStream output) throws IOException {
        try {
            byte[] raw = toString().getBytes(SoapBase.US_ASCII);
            output.write(raw);
        } catch(UnsupportedEncodingException unee) {
            throw new RuntimeException(unee); // everyone needs some US-ASCII
        }
    }
}
