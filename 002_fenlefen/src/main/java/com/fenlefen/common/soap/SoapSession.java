/*
 * Adapts HttpSession to SOAP. post sends a SoapRequest through the inherited send and casts the
 * reply, and the two hooks build SoapResponse objects from the wire or for local errors.
 */
package com.fenlefen.common.soap;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.util.HttpSession;
import com.fenlefen.common.util.Response;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

public class SoapSession extends HttpSession
{
	public SoapSession(URL server, int port, String proxyHost, int proxyPort,
		SSLSocketFactory sslFactory) throws UnknownHostException, IOException
	{
		super(server, port, proxyHost, proxyPort, sslFactory);
	}

	
	public SoapResponse post(SoapRequest request, int timeout) throws IOException
	{
		return (SoapResponse) send(request, timeout);
	}
	
	public SoapResponse post(SoapRequest request, int timeout, int numRetries) throws IOException
	{
		return (SoapResponse) send(request, timeout, numRetries);
	}
	
	/**
	 * Parses the reply and presets its status code. A 500 carrying a SOAP fault gets
	 * SOAP_PROTOCOL_ERROR, any other non-200 gets HTTP_PROTOCOL_ERROR, and a 200 keeps the default
	 * OK. Parse failures are rethrown as IOException, with the original kept as the cause.
	 */
	public Response getResponseFromInputStream(BufferedInputStream bin) throws IOException
	{
		SoapResponse response;

		try {
			response = new SoapResponse(bin);
		} catch (FenlefenException ve) {
			IOException throwme = new IOException("nested exception");
			throwme.initCause(ve);
			throw throwme;
		}

		// If HTTP code is not 200; set error code (except for HTTP 500/SOAP fault) 
		if(response.getReturnCode() == 500) { // HTTP_INTERNAL_ERROR
			// See if SOAP Fault
			SoapEnvelope env = response.getSoapEnvelope();
			if(env != null && env.isSoapFault()) {
				response.setStatusCode(SoapResponse.SOAP_PROTOCOL_ERROR);
			} else {
				response.setStatusCode(SoapResponse.HTTP_PROTOCOL_ERROR);
			}
		} else if(response.getReturnCode() != 200) {
			response.setStatusCode(SoapResponse.HTTP_PROTOCOL_ERROR);
		}

		return response;
	}
	
	public Response getErrorResponse(int error)
	{
		HttpHeader hdr = new HttpHeader();
		SoapResponse resp = new SoapResponse(hdr);
		// An empty envelope is attached so that callers reading the envelope of an error response
		// get an object, not null.
		resp.setSoapEnvelope(new SoapEnvelope(hdr, "", "utf-8"));
		resp.setStatusCode(error);
		return resp;
	}
}
