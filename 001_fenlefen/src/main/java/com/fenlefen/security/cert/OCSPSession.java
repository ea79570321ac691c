/*
 * An HTTP session for OCSP. post sends an OCSPRequest through the inherited send and casts the
 * result back, and the two overrides build OCSPResponse objects for the HttpSession machinery, one
 * from a response stream and one for an error status.
 */
package com.fenlefen.security.cert;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.soap.HttpHeader;
import com.fenlefen.common.util.HttpSession;
import com.fenlefen.common.util.Response;
import com.fenlefen.trace.Trace;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

public class OCSPSession extends HttpSession {

   public OCSPSession(URL url, int connectionTimeout, String proxyHost, int proxyPort, SSLSocketFactory sslSocketFactory) throws UnknownHostException, IOException {
      super(url, connectionTimeout, proxyHost, proxyPort, sslSocketFactory);
   }

   public OCSPResponse post(OCSPRequest ocspRequest, int socketConnectionTimeout) throws IOException {
      // The cast throws ClassCastException if send returns a Response that is not an OCSPResponse.
      return (OCSPResponse)send(ocspRequest, socketConnectionTimeout);
   }

   @Override
   public Response getResponseFromInputStream(BufferedInputStream responseStream) throws IOException {
      OCSPResponse OCSPPResponse = null;
      try {
         OCSPPResponse = new OCSPResponse(responseStream);
      } catch (FenlefenException ve) {
         IOException throwme = new IOException("nested exception");
         throwme.initCause(ve);
         throw throwme;
      }

      // response status 3: the responder asks to try again later
      if (OCSPPResponse.getOCSPResponse().getResponseStatus() == 3) {
         String error = "OCSP responder returned a response indicating that the request be resent later because the server temporarily cannot respond.";
         Trace.error(error);
         throw new IOException(error);
      }

      return OCSPPResponse;
   }

   @Override
   public Response getErrorResponse(int statusCode) {
      // The result has an empty header and no decoded OCSP body.
      HttpHeader header = new HttpHeader();

      OCSPResponse OCSPPResponse = new OCSPResponse(header);
      OCSPPResponse.setStatusCode(statusCode);

      return OCSPPResponse;
   }
}
