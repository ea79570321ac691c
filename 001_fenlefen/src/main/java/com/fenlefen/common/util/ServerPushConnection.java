package com.fenlefen.common.util;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.soap.HttpHeader;
import com.fenlefen.common.soap.SoapEnvelope;
import com.fenlefen.common.soap.SoapResponse;
import com.fenlefen.common.soap.SoapSession;
import com.fenlefen.trace.Trace;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

/**
 * This class is used by ServerPush to open a connection and send 
 * ServerPush messages to a specified URL. It differs from a plain
 * SoapSession in the following ways:
 *    the socket is opened once and reused for every request.
 *    nothing is closed after a request.
 *    the response is terminated with "\r\n\r\n\r\n".
 */
public class ServerPushConnection extends SoapSession {
	
	/**
	 * Opened on first use and then reused for every request.
	 */
	private Socket socket;

	public ServerPushConnection (URL url, SSLSocketFactory sslFactory)
			throws UnknownHostException, IOException
	{
		super(url, -1, null, -1, sslFactory); 
	}
	
	/**
	 * timeout only takes effect on the first call. Later calls return the cached socket unchanged.
	 */
	public Socket getSocket(int timeout) throws IOException {
		if(socket == null) {
			socket = super.getSocket(timeout);
		}
		return socket; 	
	}
	
	/**
	 * Left empty so the socket and streams stay open for the next request.
	 */
	protected void tidyUp(BufferedInputStream bin, InputStream in, OutputStream out, Socket socket) {
		// don't close anything here 
	}
	
	/**
	 * This overrides the SoapSession.getResponseFromInputStream() method
	 * in order to terminate the response when the string "\r\n\r\n\r\n"
	 * is detected in the input string.
	 */
	public Response getResponseFromInputStream(BufferedInputStream is) throws IOException {
		Trace.debug("ServerPushConnection.getResponseFromInputStream: Called");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		boolean endOfResponse = false;
		
		// Reads until CR LF CR LF CR LF (bytes 13 10 13 10 13 10) or end of stream. Every byte
		// read, the terminator included, goes into os.
		while(!endOfResponse) {
			int next = extractByte(is, os);
			if(next == -1) 
				break;
			if(next != 13)
				continue;
			
			next = extractByte(is, os);
			if(next != 10)
				continue;

			next = extractByte(is, os);
			if(next != 13)
				continue;

			next = extractByte(is, os);
			if(next != 10)
				continue;
			
			next = extractByte(is, os);
			if(next != 13)
				continue;

			next = extractByte(is, os);
			if(next == 10) {
				endOfResponse = true;
				break;
			}
		}
		
		if(Trace.isDebugEnabled())
			Trace.debug("ServerPushConnection.getResponseFromInputStream: str=" + os.toString());
		
		// The collected bytes, terminator included, are parsed as a SOAP response. A parse failure
		// becomes an IOException carrying only the message.
		byte [] responseBytes = os.toByteArray();
		try {
			SoapResponse response = new SoapResponse(responseBytes);
			return response;
		} catch (FenlefenException ve) {
			throw new IOException(ve.getMessage());
		}
	}

	private int extractByte(InputStream is, OutputStream os) throws IOException {
		int ch = is.read();
		os.write(ch);
		return ch;
	}

	/**
	 * Builds a response with only the given status code, an empty header and an empty utf-8
	 * envelope.
	 */
	public Response getErrorResponse(int error) {
		HttpHeader header = new HttpHeader();
		SoapResponse response = new SoapResponse(header);
		response.setSoapEnvelope(new SoapEnvelope(header, "", "utf-8"));
		response.setStatusCode(error);
		return response;
	}
}
