/*
 * Models a SOAP request over HTTP on top of SoapMessage. The stream constructor reads every byte
 * and parses the request line to get the target path and protocol. It then gives the bytes after
 * that line to HttpHeader and gives the body offset to the inherited parse. writeHttpRequest works
 * the other way round: it writes a request line and then lets SoapMessage write the headers and
 * body.
 */
package com.fenlefen.common.soap;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.util.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class SoapRequest extends SoapMessage implements HttpRequest
{
	/**
	 * Method written at the start of the request line. parsePost throws the parsed verb away, so
	 * this stays POST unless setVerb is called.
	 */
	protected String verb = "POST";


	public SoapRequest(SoapMessage msg)
	{
		super(msg);
	}
	public SoapRequest(HttpHeader header, InputStream input) throws FenlefenException
	{
		super(header, input);
	}
	public SoapRequest(HttpHeader header, byte[] input) throws FenlefenException
	{
		super(header, input);
	}
	public SoapRequest(HttpHeader header, String soap) throws FenlefenException
	{
		super(header, soap);
	}
	public SoapRequest(HttpHeader header, String soap, boolean encoded) throws FenlefenException
	{
		super(header, soap, encoded);
	}
	public SoapRequest(InputStream inputstream)
		throws FenlefenException
	{
		try {
			byte [] data = readInputStream(inputstream);
			// parsePost must run first, because it returns the offset just past the request line,
			// and HttpHeader starts reading fields there.
			HttpHeader header = new HttpHeader(data, parsePost(data));
			setHeader(header);
			parse(data, header.getHeaderEnd());
		}
		catch (IOException e) {
			throw new FenlefenException(e);
		}
	}
	public SoapRequest(HttpHeader header)
	{
		super(header);
		setProtocol(header.getProtocol());
	}

	private int parsePost(byte[] data) throws FenlefenException
	{
		int len = data.length;
		int pos;
		// Example: for "POST /svc HTTP/1.1\r\nHost: x" the first loop stops at the CR and the
		// second skips the CR and LF, leaving pos at the H of Host. The decoded line keeps its
		// CRLF, and trim removes it from the last token.
		for (pos=0; (pos < len) && (data[pos] != '\r') && (data[pos] != '\n'); pos++);
		for (; (pos < len) && (data[pos] == '\r' || data[pos] == '\n'); pos++);
		String post = null;
		try {
			post = new String(data, 0, pos, US_ASCII);
			StringTokenizer tok = new StringTokenizer(post, " ");
			tok.nextToken(); // GET | POST | HEAD
			setPostFile(tok.nextToken().trim()); // URL-String
			setProtocol(tok.nextToken().trim().toUpperCase()); // Protocol
		}
		catch (NoSuchElementException e) {
			throw new FenlefenException("Malfored HTTP header: " + post);
		}
		catch (UnsupportedEncodingException e) {
			throw new FenlefenException("Unable to parse HTTP header: " + e.getMessage());
		}

		return pos;
	}
	public void writeHttpRequest(OutputStream output) throws IOException
	{
		StringBuffer buf = new StringBuffer();
		buf.append(verb);
		buf.append(" ");
		String file = getPostFile();
		// A missing or empty path becomes "/", so the request line always has a target.
		if (file == null || file.length() == 0) {
			file = "/";
		}
		buf.append(file);
		// The version written is always HTTP/1.0, whatever protocol was parsed or set.
		buf.append(" HTTP/1.0");
		try {
			output.write(buf.toString().getBytes(US_ASCII));
		}
		catch (UnsupportedEncodingException e) {
			output.write(buf.toString().getBytes());
		}
		output.write('\r');
		output.write('\n');

		super.writeTo(output);
	}

	public String getVerb() {
		return verb;
	}

	public void setVerb(String string) {
		verb = string;
	}

}
