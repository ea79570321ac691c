/*
 * Holds one attachment body either as raw bytes or, when Content-Transfer-Encoding is exactly
 * "base64", as ASCII text that getBinaryContent decodes on first call and caches. Every
 * constructor assigns the header before calling setName, since setName writes the Content-Id back
 * into that header. parseContents trims trailing CR/LF bytes and chooses which of the two forms to
 * store.
 */
package com.fenlefen.common.soap;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.base64.Decoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class BinaryAttachment extends SoapAttachment {
	
	private byte[] binary;
	
	public BinaryAttachment(HttpHeader header, InputStream instr) throws IOException {
		setHeader(header);
		setName(header.getField(HttpHeader.CONTENT_ID));
		// The stream bytes are stored as binary just as read, with no encoding check and no
		// trimming of trailing CR or LF bytes.
		binary = readInputStream(instr);
	}
	
	
	public BinaryAttachment(InputStream instr) throws IOException, FenlefenException {
		byte[] contents = readInputStream(instr);
		// The header is parsed from the same bytes, and getHeaderEnd gives the offset where the
		// body begins.
		header = new HttpHeader(contents, 0);
		setName(header.getField(HttpHeader.CONTENT_ID));
		parseContents(contents, header.getHeaderEnd());
	}
	
	// package level constructor
	BinaryAttachment(HttpHeader header, byte[] content, int start) throws FenlefenException {
		this.header = header;
		parseContents(content, start);
		setName(header.getField(HttpHeader.CONTENT_ID));
	}

	BinaryAttachment(HttpHeader header, byte[] content, int start, int end) throws FenlefenException {
		this.header = header;
		parseContents(content, start, end);
		setName(header.getField(HttpHeader.CONTENT_ID));
	}
	
	public BinaryAttachment(HttpHeader header, byte[] content) throws FenlefenException {
	    this(header, content, 0);
	}
	
	public byte[] getBinaryContent() {
		if (binary == null && encoded != null) {
			binary = Decoder.decode(encoded);
		}
		return binary;
	}
	
	public String getContent() {
		if (encoded != null) return encoded; // getEncoding() == null
		return null; // no point base64-encoding the binary
	}
	
    public String getEncoding() {
        return null;
    }
    
    private void parseContents(byte[] contents, int startOfBody) throws FenlefenException {
        parseContents(contents, startOfBody, contents.length);
    }
    
    private void parseContents(byte[] contents, int startOfBody, int endOfMessage) throws FenlefenException {
    	// Trailing CR and LF bytes are dropped: a body "QUJD\r\n" starting at 40 with end 46 gives
    	// length 6, trimmed to 4, so encoded becomes "QUJD".
    	int length = endOfMessage - startOfBody;
    	// not all binary Attachments are base64-encoded!
    	while(length > 0 && (contents[startOfBody+length-1] == '\r' || contents[startOfBody+length-1] == '\n'))
    		--length;
    	
		String enc = header.getField("Content-Transfer-Encoding");
		// The comparison is case-sensitive, so a value such as "BASE64" takes the branch that
		// copies raw bytes.
		if (enc != null && enc.equals("base64")) {
			try {
				encoded = new String(contents, startOfBody, length, US_ASCII);
			} catch (UnsupportedEncodingException e) {
				throw new FenlefenException("Illegal/unsupported character encoding used: " + US_ASCII);
			}
		} else { // binary
			binary = new byte[length];
			System.arraycopy(contents, startOfBody, binary, 0, length);
		}
    }
    
    public String toString() {
    	StringBuffer buf = new StringBuffer();
    	buf.append(header);
    	buf.append(" --< binary content not displayed >--\n");
    	return buf.toString();
    }
}
