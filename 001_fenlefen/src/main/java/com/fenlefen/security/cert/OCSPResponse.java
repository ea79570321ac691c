/*
 * Holds one HTTP response from an OCSP responder. The stream constructor reads the whole response
 * into memory, parses the status line and then the headers, and decodes the body into an IAIK OCSP
 * response only for a 2xx status with the OCSP response content type; any other case throws
 * FenlefenException. The header-only constructor builds a holder with no decoded body, so
 * getOCSPResponse returns null.
 */
package com.fenlefen.security.cert;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.soap.HttpHeader;
import com.fenlefen.common.soap.HttpResponseStatus;
import com.fenlefen.common.util.Response;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OCSPResponse implements Response {
   HttpHeader header = null;
   /**
    * Stays 200 for the header-only constructor, which never sets it.
    */
   int retcode = 200;
   iaik.x509.ocsp.OCSPResponse response = null;

   public OCSPResponse(InputStream responseStream) throws IOException, FenlefenException {
      construct(readInputStream(responseStream));
   }

   public OCSPResponse(HttpHeader header) {
      this.header = header;
   }

   /**
    * The steps depend on each other: the headers are parsed from where the status line ends, and
    * the body from where the headers end.
    */
   private void construct(byte[] data) throws IOException, FenlefenException {
      HttpResponseStatus httpStatus = new HttpResponseStatus(data);
      setReturnCode(httpStatus.getReturnCode());
      header = new HttpHeader(data, httpStatus.getEnd());

      int status = getReturnCode();
      // Integer division keeps 200 to 299: 204 / 100 is 2 and passes, while 302 / 100 is 3 and is
      // rejected.
      if (status / 100 == 2) {
         String type = header.getContentType();
         // The media type is compared ignoring case.
         if (!type.equalsIgnoreCase("application/ocsp-response")) {
            throw new FenlefenException("Got response with invalid content type for OCSP response: " + type);
         }
         parse(data, header.getHeaderEnd());
      } else {
         throw new FenlefenException("Got response with invalid return code:" + status);
      }
   }

   /**
    * The body is every byte from start to the end of the buffer; any decoding exception is logged
    * and rethrown as FenlefenException with its message.
    */
   private void parse(byte[] content, int start) throws FenlefenException {
      try {
         int end = content.length;
         int length = end - start;
         byte[] ocsp = new byte[length];
         System.arraycopy(content, start, ocsp, 0, length);
         response = new iaik.x509.ocsp.OCSPResponse(ocsp);
      } catch (Exception exp) {
         Trace.error("Problem parsing the OCSP response");
         Trace.debug(exp);
         throw new FenlefenException("Problem when parsing the OCSP response: " + exp.getMessage());
      }
   }

   public HttpHeader getHeader() {
      return header;
   }

   public void setStatusCode(int status) { }

   public int getReturnCode() {
      return retcode;
   }

   public void setReturnCode(int r) {
      retcode = r;
   }

   public void setResponseTime(long responseTime) { }

   public iaik.x509.ocsp.OCSPResponse getOCSPResponse() {
      return response;
   }

   /**
    * Reads in 4096-byte chunks until read returns -1, so it blocks until the peer ends the stream
    * and keeps the whole response in memory.
    */
   protected byte[] readInputStream(InputStream inputStream) throws IOException {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      int size = 4096;
      byte[] buffer = new byte[size];
      int read;

      while ((read = inputStream.read(buffer)) > -1) {
         output.write(buffer, 0, read);
      }
      return output.toByteArray();
   }
}
