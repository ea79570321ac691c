package com.fenlefen.common.soap;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.dime.DimeSoapConverter;
import com.fenlefen.common.util.HeaderTokeniser;
import com.fenlefen.common.util.Network;
import com.fenlefen.common.util.StringUtil;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

/**
 * SoapMessage represents 3 types of message. 
 * 1) A MIME multipart message that contains a SOAP envelope and MIME attachments.
 * 2) A DIME message.
 * 3) A plain text SOAP Envelope message.
 */

public class SoapMessage extends SoapBase
{
	private static final String NO_ENVELOPE	= "Cannot serialise message with no envelope!";
	private static final String NO_MIME_BOUNDARY	= "MIME boundary not found in Content-Type";
	private static final String NO_MIME_TYPE	= "Missing MIME-type from SOAP attachment: ";
	private static final String DIME = "application/dime";

	/**
	 * Attachments are looked up by name here, but they are written in the order of
	 * orderedAttachmentList; addAttachment keeps the two in step. A repeated name replaces the map
	 * entry but is listed a second time.
	 */
	HttpHeader		attachments	= new HttpHeader();
	ArrayList	orderedAttachmentList = new ArrayList(); // origin ordered list of attachments
	
	HttpHeader				header	= null;
	SoapEnvelope	envelope	= null;
	String					protocol= "HTTP/1.0";
	String					file	= null;
	String					boundary= null;
	/**
	 * Shared by every instance; createMultipartBoundary cycles it through 1..1000.
	 */
	private static int		id=0;

	/**
	 * Number of bytes per DIME chunk, passed to SoapToDime when writing.
	 */
	private long dimeChunkSize = 50000;
	private byte[] dimeOptions = new byte[0];

	SoapMessage()
	{	
	}
	
	/**
	 * This shares, rather than copies, the header, envelope, attachment map and name list, so
	 * changes made through either message show in both.
	 */
	public SoapMessage(SoapMessage message)
	{
		this.header = message.header;
		this.envelope = message.envelope;
		this.attachments = message.attachments;
		this.orderedAttachmentList = message.orderedAttachmentList;
		this.protocol = message.protocol;
		this.file = message.file;
		this.boundary = message.boundary;
		this.dimeChunkSize = message.dimeChunkSize;
		this.dimeOptions = message.dimeOptions;
	}
	
	public SoapMessage(HttpHeader header, InputStream input) throws FenlefenException
	{
		setHeader(header);

		try {
			byte[] buffer = readInputStream(input);
			parse(buffer, 0);
		} catch (java.io.IOException ioe) {
			throw new FenlefenException(ioe);
		}
	}
	
	public SoapMessage(HttpHeader header, byte[] input) throws FenlefenException
	{
		setHeader(header);

		parse(input, 0);
	}

	public SoapMessage(HttpHeader header, String soap) throws FenlefenException
	{
		setHeader(header);

		String encoding = guessEncoding(soap, "utf-8");
		envelope = new SoapEnvelope(header, soap, encoding);
	}

	public SoapMessage(HttpHeader header, String soap, boolean encoded) throws FenlefenException
	{
		setHeader(header);
	
		envelope = new SoapEnvelope(header, soap, encoded);
	}

	/**
	 * The stream starts with an HTTP header, and the body is parsed from the header's end.
	 */
	public SoapMessage(InputStream input) throws FenlefenException
	{
		try {
			byte[] buffer = readInputStream(input);
			header = new HttpHeader(buffer, 0);

			parse(buffer, header.getHeaderEnd());
		} catch (java.io.IOException ioe) {
			throw new FenlefenException(ioe);
		}
	}

	public SoapMessage(HttpHeader header)
	{
		setHeader(header);

		String contentType = header.getContentType();
		this.boundary = getMultipartBoundary(contentType);
	}

	public void setHeader(HttpHeader header)
	{
		// A null header becomes an empty HttpHeader, so later header calls need no null check.
		if (header == null) header = new HttpHeader();

		this.header = header;
		setProtocol(header.getProtocol());
	}
	
	/**
	 * parse a buffer as a multipart, DIME or plain SOAP message
	 */
	void parse(byte[] buffer, int startPos) throws FenlefenException
	{
		// The prefix match ignores case, and multipart is tested before DIME. Any other type,
		// including a missing Content-Type, is parsed as a plain envelope starting at startPos.
		String contentType = header.getContentType();

		if ((contentType != null) && contentType.toLowerCase().startsWith("multipart")) { 
			parseMultipart(contentType, buffer, startPos);
		}
		else if ((contentType != null) && contentType.toLowerCase().startsWith(DIME)) { 
			parseDime(buffer, startPos);
		}
		else parseMessage(buffer, startPos);
	}

	private String getMultipartBoundary(String contentType)
	{
		HeaderTokeniser props = new HeaderTokeniser(contentType, ";", true);

		return( props.getProperty("boundary") );
	}
	
	private void parseMultipart(String contentType, byte[] buffer, int startPos) throws FenlefenException
	{
		// The parsed boundary is kept, so attachments added later and writeBinaryContent reuse it.
		boundary = getMultipartBoundary(contentType);

		if (boundary == null) throw new FenlefenException(NO_MIME_BOUNDARY);
		
		int lenBoundary = boundary.length();

		try{
			byte[] byteBoudary = boundary.getBytes();
			int startSOAP = getIndexInByteArray(startPos, buffer, byteBoudary);
			int nextBoundary = getIndexInByteArray(startSOAP + lenBoundary, buffer, byteBoudary);
			int partIndex = 0;
			// A search result of -1 ends the loop. The text after the last boundary found is never
			// parsed as a part.
			while (startSOAP > 0 && nextBoundary > 0)
			{
				int partFirst = startSOAP + lenBoundary;
				int endSOAP = nextBoundary - 2; // -2 for\r\n before the boudary
				// skip line breaks around the part
				for (; buffer[partFirst]=='\r' || buffer[partFirst] == '\n'; partFirst++) {}
				// Walks back over any remaining CR/LF so the part ends at its last content byte.
				for (; buffer[endSOAP-1]=='\r' || buffer[endSOAP-1] == '\n'; endSOAP--){}
				
				HttpHeader subHeader = new HttpHeader(buffer, partFirst);
				
				String contentID = subHeader.getField("Content-Id");
				// The index counts the envelope part too, so the first attachment without an id
				// gets "MessagePart-1".
				if (contentID == null)
				{
					contentID = "MessagePart-"+partIndex;
					subHeader.setField("Content-Id", contentID);
				}

				String partType = subHeader.getContentType();

				if (partType == null) throw new FenlefenException(NO_MIME_TYPE + contentID);
				
				partType = partType.toLowerCase();
				
				int partStart = subHeader.getHeaderEnd();

				if (envelope == null)
				{
					// the first part (content part) is the soap envelope. 
					envelope = new SoapEnvelope(subHeader, buffer, partStart, endSOAP);
				}
				else
				{
					// Text, application/xml and application/soap parts become SoapAttachment;
					// every other type is kept as BinaryAttachment.
					boolean isEncodedAttach = partType.startsWith("text") || partType.startsWith("application/xml") || partType.startsWith("application/soap");
					
					if (isEncodedAttach)
						addAttachment(new SoapAttachment(subHeader, buffer, partStart, endSOAP));
					else 
						addAttachment(new BinaryAttachment(subHeader, buffer, partStart, endSOAP));
				}
				startSOAP = nextBoundary;
				// The search resumes one byte past the current boundary, not past its full length.
				nextBoundary = getIndexInByteArray(startSOAP + 1, buffer, byteBoudary);
				partIndex++;
			}
		}
		catch(Exception e)
		{
			// Every failure is rewrapped here with only its class name and message, including the
			// missing-type FenlefenException and index errors from the byte scans.
			throw new FenlefenException("Unable to parse MIME message: Exception type="+e.getClass().getName() + " msg="+e.getMessage());
		}
	}
	
	private void parseMessage(byte[] content, int envelopeStart) throws FenlefenException
	{
		envelope = new SoapEnvelope(header, content, envelopeStart);
	}
	
    /**
     * Used to specify HTTP header protocol
     */
	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	public String getPostFile()
	{
		return file;
	}

	public void setPostFile(String file)
	{
		this.file = file;
	}

	/**
	 * Adds specified HTTP header name and value pair.
	 * If pair already exists, it is replaced.
	 */
	public void addHeader(String name, String value)
	{
		header.setField(name, value);
	}

	/**
	 * Returns the HTTP header of a SOAP message
	 */
	public HttpHeader getHeader()
	{
		return (header);
	}

	public void setSoapEnvelope(SoapEnvelope envelope)
	{
		this.envelope = envelope;
	}

	/**
	 * Returns the SOAP Envelope representing the
	 * XML document for this SOAP request
	 */
	public SoapEnvelope getSoapEnvelope()
	{
		return (envelope);
	}

    /**
     * Sets the SOAPAction of the HTTP header. If more then one 
     * property exists, the old one is override and property set to new value.
     */
	public void setSoapAction(String soapAction, boolean isSOAPVersion2)
	{
		// A null action becomes an empty SOAPAction value.
		if (soapAction == null) soapAction = "";
		
		// Nothing changes without an envelope, because the charset comes from the envelope's
		// encoding.
		if(envelope == null)
		{
			return;
		}
		
		HttpHeader header = getHeader();
		
		if (header == null) return;

		String enc = envelope.getEncoding();
		// SOAP 1.2 carries the action as a Content-Type parameter and drops any SOAPAction header.
		// Embedded quotes are backslash-escaped, so a"b becomes action="a\"b".
		if (isSOAPVersion2)
		{
			String ctype = header.getContentType();
			
			if (ctype == null)
			{
				StringBuffer ct = new StringBuffer();
				ct.append("application/soap+xml; charset=\"");
				ct.append(enc);
				ct.append("\"; action=\"");
				ct.append(StringUtil.replace(soapAction,"\"", "\\\""));
				ct.append('"');
				ctype = ct.toString();
			}
			else
			{	
				// An existing Content-Type is kept and only its action parameter is set or
				// replaced; no charset is added on this path.
				HeaderTokeniser tok = new HeaderTokeniser(ctype, ";", true);
				tok.setProperty("action", StringUtil.replace(soapAction,"\"","\\\""));
				ctype = tok.toString('"');
			}
			header.removeField("SOAPAction");
			header.setField("Content-Type", ctype);
		}
		else
		{
			header.setField("SOAPAction", soapAction);
		}
	}

    /**
     * Returns the SOAPAction of this message
     */
	public String getSoapAction()
	{
		if(envelope == null)
		{
			return (null);
		}

		HttpHeader header = getHeader();
		
		if(header == null)
		{
			return (null);
		}
		
		// First check if this is SOAP 1.1 with SOAPAction header field
		String soapAction = header.getField("SOAPAction");
		
		if(soapAction != null)
		{	
			return soapAction;
		}	
		
		// Now check if his is SOAP 1.2 with SOAPAction in Content-Type
		String ctType = header.getContentType();
		
		HeaderTokeniser tok = new HeaderTokeniser(ctType, ";", true);
		
		return tok.getProperty("action");
	}

	/**
	 * Returns the IDs of all MIME attachments to a message
	 */	
	public String[]	getAttachmentNames()
	{
		String[] orderedStrings = new String[orderedAttachmentList.size()];
		for (int i = 0; i < orderedStrings.length; i++)
		{
			orderedStrings[i] = (String)orderedAttachmentList.get(i);
		}
		return orderedStrings;
	}

	/**
	 * Returns the attachment with the specified id
	 */
	public SoapAttachment getAttachment(String id)
	{
		return ((SoapAttachment) attachments.get(id));
	}

	/**
	 * Adds an attachment to this SOAP message
	 */
	public void addAttachment(SoapAttachment attachment)
	{
		// A DIME Content-Type is left as it is. Otherwise, the first attachment added to a message
		// with no boundary makes the message multipart/related with a generated boundary. A
		// non-multipart type is replaced, and a multipart type only gets the boundary appended.
		String message = this.header.getContentType();

		// If we have a DIME message - don't change the header
		if ((message != null) && (message.indexOf(DIME) != -1)) {
		} else if (boundary == null) {

			boundary = createMultipartBoundary();

			String content = message;
			if (content == null)
				content = "multipart/related; type=\"text/xml\"";
			else if (content.indexOf("multipart") == -1)
				content = "multipart/related; type=\"text/xml\"";
				
			content = content + "; boundary=\"" + boundary + "\"";

			header.setField("Content-Type", content);
			// The envelope gets a new header holding the message's former Content-Type (text/xml
			// if there was none), so the envelope part still describes itself once the outer
			// header is multipart.
			if (envelope != null)
			{
				// the envelope part keeps the original content type
				HttpHeader envHeader = new HttpHeader();
				envHeader.putAll(envelope.getHeader());
				if (message == null) message = "text/xml";
				envHeader.setContentType(message);
				envelope.setHeader(envHeader);
			}
		}
		attachments.put(attachment.getName(), attachment);
		orderedAttachmentList.add(attachment.getName());
	}

	/**
	 * The result looks like "----=Fenlefen_Multipart_Boundary_10_1_2_3_<ms>_<id>=----".
	 */
	private String createMultipartBoundary()
	{
		StringBuffer boundary = new StringBuffer();
		
		// part1. 
		boundary.append("----=Fenlefen_Multipart_Boundary_");
	
		// part2. IP address that produce the message
		String ipAddress = null;
		String[] ips = new String[0];
		try {
			ips = Network.getIPAddresses(false);
		} catch (FenlefenException ve) {}
		// Only the first address whose text before the first '.' parses as an integer is used. If
		// the lookup fails or no address qualifies, that segment is empty, giving
		// "..._Boundary__<ms>_<id>=----".
		for (int i = 0; i < ips.length; i++)
		{
			int firstPeriod = ips[i].indexOf('.');
			if (firstPeriod != -1)
			{
				String test = ips[i].substring(0, firstPeriod);
				try
				{
					new Integer(test).intValue();
					ipAddress = ips[i];
					ipAddress = ipAddress.replace('.', '_');
					break;
				}
				catch(NumberFormatException nfe){}
			}
		}
		if (ipAddress != null) boundary.append(ipAddress);
		boundary.append('_');

		// part3. time + date stamp (ms resolution)
		long dateTime = (new Date()).getTime();
		boundary.append((new Long(dateTime)).toString());
		boundary.append('_');
		
		// part4. id for messages coming from the same msg/ip/date

		if (id == 1000){
			id = 1;
		}
		else{
			id++;
		}
		boundary.append((new Integer(id)).toString());
		
		boundary.append("=----");
		

		return boundary.toString();
	}

    /**
     * Indicates if this message contains attachments
     */
	public boolean hasAttachments()
	{
		return (attachments.size() > 0);
	}

	private String getBoundaryDelimiter()
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("--");
		buffer.append(boundary);

		return buffer.toString();
	}

	/**
	 * Returns content of all SOAP parts as a byte array.
	 */
	public byte[] getBinaryContent()
	{
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		try{
			writeBinaryContent(ba);
		}catch(IOException ioe){
			throw new RuntimeException(ioe);
		}
		
		return ba.toByteArray();
	}
	
	/**
	 * Writes the content out to specified stream. 
	 */
	public void writeBinaryContent(OutputStream output) throws IOException, UnsupportedEncodingException
	{
		if (envelope == null) {
			throw new IOException(NO_ENVELOPE);
		}
		
		String message = header.getContentType();

		// If we have a dime message - don't write out delimited from headers
		if ((message != null) && (message.indexOf(DIME) != -1)) {
			writeDIMEBinaryContent(output);
			return;
		}
		
		// Without attachments only the envelope body is written, with no part header and no
		// boundary.
		if (hasAttachments() == false)
		{
			envelope.contentWriteTo(output);
		}
		else
		{
		    // The layout is "--boundary\r\n", the envelope part, then each attachment in insertion
		    // order, then "--boundary--\r\n". Each part's writeTo ends the part with CRLF.
		    byte[] delimitier = getBoundaryDelimiter().getBytes(US_ASCII);

			output.write(delimitier);
			output.write('\r');
			output.write('\n');

			envelope.writeTo(output);
			
			String[] anames = getAttachmentNames();
			
			for (int i = 0; i < anames.length; i++)
			{
				output.write(delimitier);
				output.write('\r');
				output.write('\n');

				SoapAttachment soapAttach = getAttachment(anames[i]);

				soapAttach.writeTo(output);
			}

			output.write(delimitier);

			output.write('-');
			output.write('-');
			output.write('\r');
			output.write('\n');
		}
	}

	/**
	 * Send the SOAP message with headers.
	 */
    public final void writeTo(OutputStream output) throws IOException
    {
        writeTo(output, true);
    }

	/**
	 * Send the SOAP body of the message with or without headers
	 */
    public final void writeTo(OutputStream output, boolean withHeaders) throws IOException
    {
        // The body is buffered in full so Content-Length is known before the header goes out. The
        // field is updated even when withHeaders is false.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeBinaryContent(baos);

        byte[] content = baos.toByteArray();
        header.setField("Content-Length", Integer.toString(content.length));

        if (withHeaders) header.writeTo(output);
        output.write(content);
    }

	/**
	 * Returns this message as text data
	 */
    public String toString()
    {
		String[] anames = getAttachmentNames();

		if (anames.length > 0)
		{
			String delimitier = getBoundaryDelimiter();
			StringBuffer buffer = new StringBuffer();

			buffer.append(header.toString());
			buffer.append("--");
			buffer.append(delimitier);
			buffer.append('\r');
			buffer.append('\n');
			buffer.append(envelope.toString());
			buffer.append('\r');
			buffer.append('\n');

			for (int i = 0; i < anames.length; i++)
			{
				buffer.append("--");
				buffer.append(delimitier);
				buffer.append('\r');
				buffer.append('\n');
				buffer.append(getAttachment(anames[i]).toString());
				buffer.append('\r');
				buffer.append('\n');
			}
			buffer.append("--");
			buffer.append(delimitier);
			buffer.append("--\r\n");

			return buffer.toString();
		}
		else
		{
			return envelope.toString();
		}
    }

    /**
     * args[0] is a file that starts with an HTTP header, and the rewritten message goes to
     * args[1]. Binary attachments are saved in the working directory under their ids; other
     * attachments are printed to stderr.
     */
    public static void main(String[] args)
    {
    	try
    	{
			FileInputStream input = new FileInputStream(args[0]);
			SoapMessage msg = new SoapMessage(input);
			FileOutputStream output = new FileOutputStream(args[1]);
			msg.writeTo(output);
			
			String[] atts = msg.getAttachmentNames();
			for (int i=0; i<atts.length; i++)
			{
				SoapAttachment att = msg.getAttachment(atts[i]);
				if(att instanceof BinaryAttachment)
				{
					BinaryAttachment b = (BinaryAttachment)att;
					output = new FileOutputStream(attachmentFile(atts[i]));
					output.write(b.getBinaryContent());
					output.flush();
					output.close();
				}
				else
				{
					System.err.println(att.toString());
				}
			}		
    	}
    	catch(Throwable t)
    	{
    		t.printStackTrace();
    	}
    }
    
    private static File attachmentFile(String name) throws IOException
    {
    	File base = new File(".").getCanonicalFile();
    	File target = new File(base, name).getCanonicalFile();
    	String basePath = base.getPath();
    	// The separator is appended so that a base of /work does not accept /workother/x.
    	if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
    	// Names such as "../x", or absolute paths, that canonicalise outside the working directory
    	// are refused.
    	if (!target.getPath().startsWith(basePath))
    		throw new IOException("Attachment name resolves outside the working directory: " + name);
    	return target;
    }

    /**
     * start looking from this index for the first position where arrToLookFor occurs
     * 
     * @param arrToLookFor - the bytes to search for
     * @return the index of the match, or -1 if there is none
     */
    private int getIndexInByteArray(int startIndex, byte[] arr, byte[] arrToLookFor)
    {
    	boolean haveMatch;
    	
		// Stopping at i + length <= arr.length keeps a match inside the array. The result is the
		// first index at or after startIndex.
		for(int i=startIndex; i + arrToLookFor.length <= arr.length; i++)
		{
			if(arr[i] == arrToLookFor[0])
			{
				haveMatch = true;
				for(int j=1; j<arrToLookFor.length && (i+j) < arr.length; j++)
				{
					if(arr[i+j] != arrToLookFor[j])
					{
						haveMatch = false;
						// no match, break to avoid completing the loop.
						break;
					}
				}
				if(haveMatch)
				{
					return i;	
				}
			}
		}
		return(-1);
    }
    
	private void parseDime(byte[] content, int envelopeStart) throws FenlefenException
	{
		try {
			Trace.debug("SoapMessage.parseDime: length=" + content.length + " start=" + envelopeStart);
			ByteArrayInputStream in = new ByteArrayInputStream(content);
			// Skips the HTTP header before the DIME records are decoded.
			in.skip(envelopeStart);
			DimeSoapConverter.DimeToSoap(this, in);
		} catch (FenlefenException ve) {
			// The converter's own exceptions pass through unchanged; anything else is logged and
			// wrapped.
			throw ve;
		} catch (Exception e) {
			Trace.error(e);
			throw new FenlefenException("SoapMessage.parseDime: "+e.getClass().getName() + " msg="+e.getMessage());
		}
	}

	private void writeDIMEBinaryContent(OutputStream output) throws IOException
	{
		try {
			DimeSoapConverter.SoapToDime(this, output, dimeChunkSize, dimeOptions);
		} catch (Exception e) {
			// Every converter failure becomes an IOException that carries only the class name and
			// message.
			throw new IOException("SoapMessage.writeDIMEBinaryContent: "+e.getClass().getName() + " msg="+e.getMessage());
		}
	}

	/**
	 * Set the number of message bytes that will be written in a single
	 * DIME chunk.
	 */
    public void setDimeChunkSize(long chunkSize)
    {
    	dimeChunkSize = chunkSize;
		Trace.debug("SoapMessage.setDimeChunkSize: dimeChunkSize=" + chunkSize);
    }

	/**
	 * Set the DIME options (if any).
	 */
    public void setDimeOptions(String options)
    {
    	// The options are stored in the platform default charset.
    	dimeOptions = options.getBytes();
		Trace.debug("SoapMessage.setDimeOptions: options=" + options);
   }
}
