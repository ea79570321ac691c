/*
 * Sends an OCSP request as a raw HTTP/1.0 POST, writing the request line, then the headers, then
 * the encoded body of the wrapped request object. The constructor presets Content-Type and Accept
 * for OCSP, and writeHttpRequest adds Content-Length on every call, once the body size is known.
 * The post path comes from setPostFile and falls back to "/".
 */
package com.fenlefen.security.cert;

import com.fenlefen.common.soap.HttpHeader;
import com.fenlefen.common.soap.SoapBase;
import com.fenlefen.common.util.HttpRequest;
import com.fenlefen.trace.Trace;

import iaik.asn1.CodingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class OCSPRequest implements HttpRequest {
   String protocol = "HTTP/1.0";
   String file = null;
   HttpHeader headers = new HttpHeader();
   iaik.x509.ocsp.OCSPRequest ocspRequest = null;

   public OCSPRequest(iaik.x509.ocsp.OCSPRequest reqObj) {
      ocspRequest = reqObj;
      headers.setField("Content-Type", "application/ocsp-request");
      headers.setField("Accept", "application/ocsp-response");
   }

   public void writeHttpRequest(OutputStream output) throws IOException {
      try {
         StringBuffer buf = new StringBuffer();

         //write request line of the header
         buf.append("POST ");
         // A null or empty path becomes "/", so setPostFile(null) yields the line "POST /
         // HTTP/1.0".
         String file = getPostFile();
         if (file==null || file.length()==0)
            file = "/";
         buf.append(file);
         buf.append(" HTTP/1.0");

         //write the first line of the post header
         try {
            // The request line is sent as US-ASCII; the platform default charset is used only if
            // that charset name is rejected.
            output.write(buf.toString().getBytes(SoapBase.US_ASCII));
         } catch (UnsupportedEncodingException e1) {
            //here we only try to avoid to have an runtime exception
            output.write(buf.toString().getBytes());
         }
         // CR LF
         output.write(13);
         output.write(10);

         // The request is encoded in full before any header is written, because Content-Length
         // must hold its size; a 120-byte encoding gives "Content-Length: 120".
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         baos.write(ocspRequest.getEncoded());
         byte[] content = baos.toByteArray();

         //write the headers followed by the encoded request
         headers.setField("Content-Length", Integer.toString(content.length));
         headers.writeTo(output);
         output.write(content);
      } catch(CodingException e) {
         Trace.debug(e);
         IOException ioe= new IOException("Error writing OCSP request");
         ioe.initCause(e);
         throw ioe;
      }
   }

   public String getProtocol() {
      return protocol;
   }

   public void setProtocol(String protocol) {
      this.protocol = protocol;
   }

   public String getPostFile() {
      return file;
   }

   public void setPostFile(String file) {
      this.file = file;
   }

   /**
    * Extra headers go into the same header object that writeHttpRequest writes out.
    */
   public void addHeader(String name, String value) {
      headers.setField(name, value);
   }

   public HttpHeader getHeader() {
      return headers;
   }
}
