/*
 * Builds, parses and serialises a SOAP message that is either a single envelope or a MIME
 * multipart message carrying attachments. Parsing picks the multipart or the single-part path from
 * the header's Content-Type. In the multipart path the first part becomes the envelope and later
 * parts become text or binary attachments. Adding the first attachment turns a plain message into
 * multipart/related by creating a boundary and rewriting the Content-Type headers. Attachments are
 * kept both in a name map and in an insertion-ordered name list, and serialisation walks the list.
 * writeTo serialises the body first so Content-Length can be set before the header is written.
 */
package com.fenlefen.common.soap;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.util.HeaderTokeniser;
import com.fenlefen.common.util.IOUtil;
import com.fenlefen.common.util.Network;
import com.fenlefen.common.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

public class SoapMessage
   extends SoapBase
{
   private final static String NO_ENVELOPE = "Cannot serialise message with no envelope!";
   private final static String NO_MIME_BOUNDARY = "MIME boundary not found in Content-Type";
   private final static String NO_MIME_TYPE = "Missing MIME-type from SOAP attachment: ";

   /**
    * Maps attachment names to attachment objects, used through get/put/size.
    */
   HttpHeader attachments = new HttpHeader();
   /**
    * Holds the order in which attachments were added. getAttachmentNames and serialisation follow
    * this order, not the map's order.
    */
   ArrayList<String> orderedAttachmentList = new ArrayList<String>();
   HttpHeader header = null;
   SoapEnvelope envelope = null;
   String protocol = "HTTP/1.0";
   String file = null;
   String boundary = null;
   
   // counter used to create the boundary string within a multipart message
   private static int id = 0;

   /**
    * A constructor for a SoapMessage that wraps no data
    */
   SoapMessage() {
       
   }
   
   /**
    * A copy constructor
    */
   public SoapMessage(SoapMessage message) {
       // Copies references rather than contents, so both messages share the same header,
       // attachment map and name list. A change made through either message shows in the other.
       header = message.header;
       envelope = message.envelope;
       attachments = message.attachments;
       orderedAttachmentList = message.orderedAttachmentList;
       protocol = message.protocol;
       file = message.file;
       boundary = message.boundary;
   }

   public SoapMessage(HttpHeader header, InputStream input)
      throws FenlefenException
   {
      setHeader(header);

      try {
         // Reads the whole stream into memory, then parses it from offset 0 because the header was
         // supplied separately.
         parse(readInputStream(input), 0);
         
      } catch (IOException ioe) {
         throw new FenlefenException(ioe);
      }
   }

   public SoapMessage(HttpHeader header, byte[] input)
      throws FenlefenException
   {
      setHeader(header);
      parse(input, 0);
   }

   public SoapMessage(HttpHeader header, String soap)
      throws FenlefenException
   {
      setHeader(header);
      // utf-8 is passed as the fallback when no encoding can be guessed from the text.
      String encoding = guessEncoding(soap, "utf-8");
      envelope = new SoapEnvelope(header, soap, encoding);
   }

   public SoapMessage(HttpHeader header, String soap, boolean encoded)
      throws FenlefenException
   {
      setHeader(header);
      envelope = new SoapEnvelope(header, soap, encoded);
   }

   public SoapMessage(InputStream input)
      throws FenlefenException
   {
      try {
         byte[] data = readInputStream(input);
         // The header is parsed from the front of the same byte array, and the body parse starts
         // where the header ends.
         header = new HttpHeader(data, 0);
         parse(data, header.getHeaderEnd());

      } catch (IOException ioe) {
         throw new FenlefenException(ioe);
      }
   }

   /**
    * Sets up a message that has a header but no envelope. The boundary is taken from the
    * Content-Type so attachments added later reuse it.
    */
   public SoapMessage(HttpHeader header) {
      setHeader(header);
      String content = header.getContentType();

      // extract the MIME boundary
      boundary = getMultipartBoundary( content );
   }

   public void setHeader(HttpHeader header) {
      // A null header is replaced by an empty one, so later code can use this.header without a
      // null check.
      if (header == null)
         header = new HttpHeader();

      this.header = header;
      setProtocol(header.getProtocol());
   }
   
   void parse(byte[] data, int start)
      throws FenlefenException
   {
      String content = header.getContentType();

      // The "multipart" prefix is matched without regard to case. Any other type, or no
      // Content-Type at all, is treated as a single envelope.
      if (content != null && content.toLowerCase().startsWith("multipart"))
         parseMultipart(content, data, start);
      else
         parseMessage(data, start);
   }

   private String getMultipartBoundary( String content ) {
      // Splits the header value on ';' and reads its boundary parameter, giving null when there is
      // none.
      HeaderTokeniser props = new HeaderTokeniser(content, ";", true);
      return props.getProperty("boundary");
   }

   private void parseMultipart(String content, byte[] data, int start)
      throws FenlefenException
   {
	   boundary = getMultipartBoundary( content );

      if (boundary == null)
         throw new FenlefenException(NO_MIME_BOUNDARY);

      int length = boundary.length();

      try {

         // The search is for the bare boundary text without the leading "--". The two dashes
         // before each match are removed later through stop - 2.
         byte[] boundaryArr = boundary.getBytes();

         start = getIndexInByteArray(start,data,boundaryArr);
         int stop = getIndexInByteArray(start+length, data, boundaryArr);

         int i = 0;

         // Each pass handles the part between two consecutive boundary matches. The loop ends when
         // no further boundary is found, so the closing "--" after the last match never starts a
         // part.
         while (start > 0 && stop > 0) {

            int first = start + length;
            // Steps back over the "--" that comes before the next boundary. For "body\r\n--B" with
            // stop at B, last first points at the first '-', and the loop below then moves it back
            // over "\r\n" to just past "body".
            int last = stop - 2;
            // skip line breaks after the boundary and before the next one
            for ( ; data[first] == '\r' || data[first] ==  '\n'; first++); 
            for ( ; data[last-1] == '\r' || data[last-1] ==  '\n'; last--); 
            HttpHeader header = new HttpHeader(data, first);

            String id = header.getField("Content-Id");

            // Parts without a Content-Id get a name from their position, such as "MessagePart-2",
            // so each attachment can be looked up by name.
            if (id == null) {
               id = "MessagePart-" + i;
               header.setField("Content-Id", id);
            }

            String type = header.getContentType();

            // This exception is thrown inside the try, so the catch below re-wraps it with the
            // generic MIME parse message.
            if (type == null)
               throw new FenlefenException(NO_MIME_TYPE + id);
            type = type.toLowerCase();

            first = header.getHeaderEnd();

            // The first part is always taken as the envelope, whatever its type.
            if (envelope == null)
               envelope = new SoapEnvelope(header, data, first, last);

            else if (type.startsWith("text") ||
                     type.startsWith("application/xml") ||
                     type.startsWith("application/soap")) // soap12
               addAttachment(new SoapAttachment(header, data, first,  last));

            else
               addAttachment(new BinaryAttachment(header, data, first, last));
            
            start = stop;
            // The next search starts one byte after the current boundary, so the same match is not
            // found again.
            stop = getIndexInByteArray(start+1, data, boundaryArr);
            i++;
         }

      } catch (Exception e){
    	  // Only the exception class and message are kept; the original exception is not attached
    	  // as a cause.
    	  throw new FenlefenException("Unable to parse MIME message: Exception type=" + e.getClass().getName() + " msg=" + e.getMessage());
      }
   }

   private void parseMessage(byte[] data, int start)
      throws FenlefenException
   {
      envelope = new SoapEnvelope(header, data, start);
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

   public void addHeader(String name, String value) {
      header.setField(name, value);
   }

    public HttpHeader getHeader() {
        return header;
    }

    public void setSoapEnvelope(SoapEnvelope envelope) {
        this.envelope = envelope;
    }

   
   public SoapEnvelope getSoapEnvelope() {
    return envelope;
   }

   /**
    * For SOAP 1.2 the action goes into the action parameter of Content-Type and any SOAPAction
    * header is removed. Otherwise it is written as a SOAPAction header. Embedded quotes are
    * escaped, so a"b is stored as a\"b. A null action becomes an empty string, and nothing changes
    * when there is no envelope.
    */
   public void setSoapAction(String action, boolean version2) {
      if (action == null) action = "";

      if (envelope == null)
         return;

      HttpHeader header = getHeader();

      if (header == null)
         return;

      String encoding = envelope.getEncoding();

      if (version2) {
         String content = header.getContentType();

         // With no existing Content-Type, a SOAP 1.2 type is built from the envelope's encoding.
         // Otherwise only the action parameter is set or replaced, and the other parameters are
         // kept.
         if (content == null) {
            StringBuffer buf = new StringBuffer();
            buf.append("application/soap+xml; charset=\"");
            buf.append(encoding);
            buf.append("\"; action=\"");
            buf.append(StringUtil.replace(action, "\"", "\\\""));
            buf.append('\"');
            content = buf.toString();

         } else {
            HeaderTokeniser tokens = new HeaderTokeniser(content, ";", true);
            tokens.setProperty("action", StringUtil.replace(action, "\"", "\\\""));
            content = tokens.toString('\"');
         }
         header.removeField("SOAPAction");
         header.setField("Content-Type", content);

      } else {
         header.setField("SOAPAction", action);
      }
   }

   /**
    * Reads back either form written by setSoapAction, preferring the SOAPAction header over the
    * Content-Type action parameter.
    */
   public String getSoapAction() {
      if (envelope == null)
         return null;

      HttpHeader header = getHeader();

      if (header == null)
         return null;

      String action = header.getField("SOAPAction");

      if (action != null)
         return action;

      String content = header.getContentType();
      HeaderTokeniser tokens = new HeaderTokeniser(content, ";", true);
      return tokens.getProperty("action");
   }

   public String[] getAttachmentNames() {
      String[] orderedNames = new String[ orderedAttachmentList.size()];

      for(int i=0; i< orderedNames.length; i++) {
          orderedNames[i] =  orderedAttachmentList.get( i);
      }
      
      return orderedNames;
   }

   public SoapAttachment getAttachment(String name) {
      return (SoapAttachment) attachments.get(name);
   }

   /**
    * Only the first attachment, when no boundary exists yet, creates a boundary and rewrites the
    * headers. A name that is already present replaces the map entry but is added to the ordered
    * list again, so it appears twice in getAttachmentNames.
    */
   public void addAttachment(SoapAttachment attachment) {
      String orignialContent = header.getContentType();

      if (boundary == null) {

         // create unique MIME boundary
         boundary = createMultipartBoundary();

         String content = orignialContent;

         // An existing multipart Content-Type is kept and only gets the boundary added. Any other
         // type is replaced by multipart/related. For example, "text/xml" becomes
         // multipart/related; type="text/xml"; boundary="..." on the message header.
         if (content == null || content.indexOf("multipart") == -1)
            content = "multipart/related; type=\"text/xml\"";

         content = content + "; boundary=\"" + boundary + "\"";
         header.setField("Content-Type", content);

         // update the Content-Type of the envelope with XML type

         if (envelope != null) {
            // The envelope gets a fresh copy of its header carrying the message's original
            // Content-Type, falling back to text/xml, so the envelope part still declares its own
            // XML type inside the multipart body.
            HttpHeader header = new HttpHeader();
            header.putAll(envelope.getHeader());
            if (orignialContent == null) {
               orignialContent = "text/xml";
            }    
            header.setContentType(orignialContent);
            envelope.setHeader(header);
         }
      }

      attachments.put(attachment.getName(), attachment);
      orderedAttachmentList.add(attachment.getName()); // Keep track of ordering.
   }

   private String createMultipartBoundary() {

      StringBuffer boundaryBuff = new StringBuffer();
      String ipAddress = null;

      // add identifying name
      boundaryBuff.append("----=Fenlefen_Multipart_Boundary_");

      String[] addresses = new String [0];

      // If the address lookup fails, the empty array is kept and the boundary is built without an
      // address.
      try {
         addresses = Network.getIPAddresses(false);
      } catch(FenlefenException ve){
         //intentional blank
      }

      // use the first address whose leading part is numeric
      for( int i=0; i < addresses.length; i++) {
         // Addresses with no '.' are skipped, as is any address whose text before the first '.' is
         // not an integer.
         int index = addresses[i].indexOf('.');

         if( index != -1 ) {
            String ipPart = addresses[i].substring(0,index);

            try {
               // throws if ipPart is not a valid integer
               new Integer(ipPart).intValue();
               ipAddress = addresses[i];
               ipAddress = ipAddress.replace('.','_');
               //break out of the loop
               break;
            } catch (NumberFormatException nfe) {
               //ignore
            }
         }
      }

      if( ipAddress != null) {
         boundaryBuff.append(ipAddress);    // add IP address
      }

      boundaryBuff.append('_');
      long now = new Date().getTime();   // get date/time
      boundaryBuff.append((new Long(now)).toString());
      boundaryBuff.append('_');

      // The static counter runs 1 to 1000 and then starts again at 1.
      if (id == 1000) {
         id = 1;

      } else {
         id = id + 1;
      }

      boundaryBuff.append((new Integer(id)).toString());
      boundaryBuff.append("=----");

      return boundaryBuff.toString();
   }

   public boolean hasAttachments() {
      //checks for passed in attachments names.
      return (attachments.size() > 0);
   }

   private String getBoundaryDelimiter() {

      StringBuffer buf = new StringBuffer();

      buf.append("--");
      buf.append(boundary);

      return buf.toString();
   }

   public byte[] getBinaryContent() {

      // An IOException, such as the one for a missing envelope, is rethrown unchecked here.
      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      
      try {
         writeBinaryContent(ba);
      } catch (IOException ioe) {
         throw new RuntimeException(ioe);
      }
      return ba.toByteArray();
   }

   public void writeBinaryContent(OutputStream output)
      throws IOException, UnsupportedEncodingException
   {
      if (envelope == null)
         throw new IOException(NO_ENVELOPE);

      // A message with no attachments is written as the bare envelope content with no MIME
      // framing. Each multipart part is written through writeTo.
      if (!hasAttachments()) {
         envelope.contentWriteTo(output);

      } else { // has some attachments...

         // Boundary lines are encoded as US-ASCII. Each one is "--" plus the boundary, followed by
         // CRLF.
         byte[] delimiter = getBoundaryDelimiter().getBytes(US_ASCII);

         output.write(delimiter); // add boundary declaration
         output.write('\r');
         output.write('\n');
         envelope.writeTo(output);

         String[] names = getAttachmentNames();

         for (int i =0; i < names.length; i++) {

            output.write(delimiter);
            output.write('\r');
            output.write('\n');
            SoapAttachment soapAttach = getAttachment(names[i]);
            soapAttach.writeTo(output);
         }

         // add final boundary declaration
         output.write(delimiter);
         output.write('-');
         output.write('-');
         output.write('\r');
         output.write('\n');
      }
   }

   public final void writeTo(OutputStream output)
      throws IOException
   {
      writeTo(output, true);
   }

   public final void writeTo(OutputStream output, boolean writeHeaders)
      throws IOException
   {
      // serialise the body first so Content-Length is its byte length

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The body is buffered so its exact byte length is known. Content-Length is set on the
      // header even when writeHeaders is false.
      writeBinaryContent(baos);
      byte[] content = baos.toByteArray();

      header.setField("Content-Length",Integer.toString(content.length));
      if (writeHeaders){
         header.writeTo(output);
      }
      output.write(content);
   }

   /**
    * Builds a text form of the message. Unlike writeBinaryContent, it includes the header and
    * appends CRLF after the envelope and after each attachment. It throws NullPointerException
    * when there is no envelope.
    */
   public String toString()
   {
      String[] names = getAttachmentNames();

      if (names.length > 0) {
         String delimiter = getBoundaryDelimiter();

         StringBuffer buf = new StringBuffer();
         buf.append(header.toString());
         buf.append(delimiter);
         buf.append('\r');   
         buf.append('\n');
         buf.append(envelope.toString()); 
         buf.append('\r');
         buf.append('\n');

         for (int i = 0; i < names.length; i++) { 
            buf.append(delimiter);
            buf.append('\r');
            buf.append('\n');
            buf.append(getAttachment(names[i]).toString());
            buf.append('\r');
            buf.append('\n');
         }

         buf.append(delimiter);
         buf.append("--\r\n");
         return buf.toString();
      }
      return envelope.toString();
   }

   /**
    * Reads a saved message from args[0] and writes it back to args[1] with headers. Each binary
    * attachment is saved to a file named after the attachment, and other attachments are printed
    * to stderr.
    */
   public static void main(String[] args)
   {
      // for debugging with any saved SOAP message, including MIME messages

      FileInputStream input = null;
      FileOutputStream output = null;

      try {
         input = new FileInputStream(args[0]);
         SoapMessage message = new SoapMessage(input);
         output = new FileOutputStream(args[1]);
         message.writeTo(output);

         String[] names = message.getAttachmentNames();

         for (int i = 0; i < names.length; i++) {
            SoapAttachment attachment = message.getAttachment(names[i]);

            if (attachment instanceof BinaryAttachment) {
               BinaryAttachment binary = (BinaryAttachment) attachment;
               try (FileOutputStream os = new FileOutputStream(names[i])){
            	   os.write(binary.getBinaryContent());
            	   os.flush();
               }
            } else {
               System.err.println(attachment.toString());
            }
         }

      } catch (Throwable e) {
         e.printStackTrace();

      } finally {
         IOUtil.closeQuietly(input);
         IOUtil.closeQuietly(output);
      }
   }

   /**
    * Returns the first index at or after startIndex where arrToLookFor fully matches, or -1 if
    * there is none. The outer bound stops at the last position where the whole pattern still fits.
    * For example, searching "ab--XYZ" for "XYZ" from 0 returns 4.
    */
   private int getIndexInByteArray(int startIndex, byte[] arr,
                                   byte[] arrToLookFor) {

      boolean haveMatch = false;

      for (int i = startIndex; i + arrToLookFor.length <= arr.length; i++) {

         if (arr[i] == arrToLookFor[0]) {
            haveMatch = true;

            for (int j = 1; j < arrToLookFor.length && i+j < arr.length; j++) {

               if (arr[i+j] != arrToLookFor[j]) {
                  haveMatch = false;
                  break;
               }
            }

            if (haveMatch)
               return i;
         }
      }

      return -1;
   }    
}
