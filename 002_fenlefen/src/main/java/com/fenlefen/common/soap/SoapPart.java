package com.fenlefen.common.soap;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.base64.Decoder;
import com.fenlefen.common.base64.Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * SoapPart represents the top MIME block of a SOAP or MIME message. It extends
 * SoapBase which provides utility functions used across SOAP/MIME.
 * 
 */
public class SoapPart extends SoapBase 
{
	static final String UNKNOWN_ENCODING = "Unable to determine character encoding. Guessed it to be: ";
	static final String ILLEGAL_ENCODING = "Illegal/unsupported character encoding used: ";

	/**
	 * Exactly one of content and encoded is filled at construction. For base64 parts, content
	 * stays null until getContent decodes and caches it.
	 */
	HttpHeader header;

	String content;

	String encoding;

	/** BASE64 (or other) encoded data */
	String encoded;

    SoapPart()
    {
		this.content  = null;
		this.encoding = null;
		this.encoded  = null;
    }

	public SoapPart(HttpHeader header, InputStream input) throws IOException, FenlefenException
	{
		if (header == null) header = new HttpHeader();
		this.header = header;

		byte[] data = readInputStream(input);
		content = parseContent(data, 0);
	}

	public SoapPart(InputStream input) throws FenlefenException, IOException
	{
		byte[] data = readInputStream(input);
		header = new HttpHeader(data, 0);
		content = parseContent(data, header.getHeaderEnd());
	}

	public SoapPart(byte[] input) throws UnsupportedEncodingException
	{
		header = new HttpHeader(input, 0);
		content = parseContent(input, header.getHeaderEnd());
	}
	
	SoapPart(HttpHeader header, byte[] content, int startPos) throws FenlefenException
	{
		this(header, content, startPos, content.length);
	}
	
	/**
	 * endPos is exclusive. The charset comes from getEncoding over the header and the bytes in
	 * range; base64 text is read as ASCII.
	 */
	SoapPart(HttpHeader header, byte[] content, int startPos, int endPos) throws FenlefenException
	{
		try
        {
			if (header == null) header = new HttpHeader();
			this.header = header;

			encoding = getEncoding(header, content, startPos, endPos-startPos);

			if (base64Encoded())
				encoded = new String(content, startPos, endPos - startPos, US_ASCII);
			else
				this.content = new String(content, startPos, endPos - startPos, encoding);

			updateEncoding();
        }
        catch (UnsupportedEncodingException uee)
        {
			throw new FenlefenException(UNKNOWN_ENCODING + encoding);
        }
	}

	SoapPart(HttpHeader header, byte[] content, int startPos, String encoding) throws FenlefenException
	{
		try
        {
			if (header == null) header = new HttpHeader();
			this.header = header;

			if (encoding == null) encoding = UTF8;

			this.encoding = encoding;
			
			int len = content.length - startPos;

			if (base64Encoded())
				this.encoded = new String(content, startPos, len, US_ASCII);
			else
				this.content = new String(content, startPos, len, encoding);

			updateEncoding();
        }
        catch (UnsupportedEncodingException uee)
        {
			throw new FenlefenException(ILLEGAL_ENCODING + encoding);
        }
	}
	
	public SoapPart(HttpHeader header, String str, String encoding)
	{
		if (header == null) header = new HttpHeader();
		this.header = header;

		if (encoding == null) encoding = UTF8;

		this.encoding = encoding;

		if (base64Encoded())
			this.encoded = str;
		else
			this.content = str;
	
		updateEncoding();
	}

	public SoapPart(HttpHeader header, String str, boolean encoded)
	{
		if (header == null) header = new HttpHeader();
		this.header = header;

		// Encoding is forced to UTF-8. When encoded is true, Content-Type is left untouched.
		this.encoding = UTF8; // always UTF-8 for encoded data.

		if (base64Encoded())
			this.encoded = str;
		else
			this.content = str;

		if (encoded == false)
			updateEncoding();
	}

	public SoapPart(HttpHeader header, String str, String encoding, int soapVersion) throws FenlefenException
	{
		super(soapVersion);
		if (header == null) header = new HttpHeader();
		this.header = header;

		if (encoding == null) encoding = UTF8;
		this.encoding = encoding;

		if (base64Encoded())
			this.encoded = str;
		else
			this.content = str;
	
		updateEncoding();
	}
	
	boolean base64Encoded()
	{
		String enc = header.getField("Content-Transfer-Encoding");
		// Only the exact, case-sensitive value "base64" counts.
		return ((enc != null) && enc.equals("base64"));
	}
	
	/**
	 * Base64-decodes the data using the current encoding and returns it as a
	 * String; the data is returned unchanged if decoding fails
	 */
	String updateContent(String s)
	{
		// Any Throwable is swallowed, and the input is returned unchanged.
		try 
		{ 
			byte[] cont = Decoder.decode(s); 
			return new String(cont, encoding);
		}
		catch (Throwable t) {}

		return s;
	}
	
	String updateContent(byte[] content, int idx, int len) throws FenlefenException
	{
		try 
		{ 
			String s = new String(content, idx, len, US_ASCII); 
			return updateContent(s);
		}
		catch (java.io.UnsupportedEncodingException uee) 
		{
			throw new FenlefenException(ILLEGAL_ENCODING + US_ASCII);
		}
	}

	public void setHeader(HttpHeader header)
	{
		this.header = header;
	}

	private String parseContent(byte[] content, int position)
	throws UnsupportedEncodingException
	{
		int length = content.length - position;

		encoding = getEncoding(header, content, position, length);

		// The header's charset is updated before the body is read. Base64 parts return null and
		// keep their text in encoded.
		updateEncoding();

		if (base64Encoded())
		{
			encoded = new String(content, position, length, US_ASCII);
			return null;
		}

		return new String(content, position, length, encoding);
	}
	
	/**
	 * When changing content, this method should be called to update the
	 * header with the correct encodeing of the new content. This is useful
	 * if XML declaration gives one encoding but the content uses a different
	 * encoding.
	 */
	protected void updateEncoding()
	{
        // A missing Content-Type defaults by SOAP version to text/xml or application/soap+xml, and
        // a multipart type is never rewritten. Otherwise the charset is replaced or appended, and
        // parameters are rejoined with "; ". For example, "text/xml;charset=ISO-8859-1" with
        // encoding UTF-8 becomes "text/xml; charset=UTF-8".
        String contentType = header.getContentType();

		if (contentType == null)
		{
			StringBuffer buffer = new StringBuffer();

			if (isSOAP11())
				buffer.append("text/xml; charset=");
			else if (isSOAP12())
				buffer.append("application/soap+xml; charset=");
			else
				buffer.append("text/xml; charset=");

			buffer.append(encoding);

			contentType = buffer.toString();
		}
		else 
		{
			if(contentType.indexOf("multipart") != -1)
			{
				// return to avoid setting a dlimited content type
				return;
			}
			else
			{
				boolean set = false;
	
				StringBuffer buffer = new StringBuffer();
				StringTokenizer tokens = new StringTokenizer(contentType, ";");
				
				while(tokens.hasMoreTokens())
				{
					String token = tokens.nextToken().trim();
					
					if (token.toLowerCase().startsWith("charset"))
					{
						set = true;
						buffer.append("charset");
						buffer.append("=");
						buffer.append(encoding);
					}
					else
					{
						buffer.append(token);
					}
					if (tokens.hasMoreTokens())
					{
						buffer.append("; ");
					}
				}
				if (set == false)
				{
					buffer.append("; charset=");
					buffer.append(encoding);
				}
				
				contentType = buffer.toString();
			}
		}
	    
	    header.setField("Content-Type", contentType);
	}

    public void writeTo(OutputStream output)
    throws IOException, UnsupportedEncodingException
    {
		String enc = header.getField("Content-Transfer-Encoding");
		byte[] binaryData = getBinaryContent();

		if (binaryData == null) throw new IOException("Content is unavailable for serialising.");

		// getBinaryContent returns decoded bytes, so base64 parts are re-encoded here. Unlike
		// contentWriteTo, this writes the header and a trailing CRLF.
		if ((enc != null) && enc.equals("base64"))
			binaryData = Encoder.encode(binaryData).getBytes("US-ASCII");

		header.writeTo(output);
		output.write(binaryData);

		output.write('\r');
		output.write('\n');
	}

    public void contentWriteTo(OutputStream output)
    throws IOException, UnsupportedEncodingException
    {
		String enc = header.getField("Content-Transfer-Encoding");
		byte[] binaryData = getBinaryContent();

		if (binaryData == null) throw new IOException("Content is unavailable for serialising.");

		if ((enc != null) && enc.equals("base64"))
			binaryData = Encoder.encode(binaryData).getBytes("US-ASCII");

		output.write(binaryData);
	}

	/**
	 * Returns the character encoding that will be used when returning
     * content as a String. 
	 */
	public String getEncoding()
	{
		return (encoding);
	}

	/**
	 * Note that this will re-set the encoding in the Content-Type.
	 */
	public void setEncoding(String enc)
	{
		encoding = enc;
    	updateEncoding();
	}

	/**
	 * Returns the Content-Type of this part
	 */
	public String getContentType()
	{
		return (header.getContentType());
	}

	/**
	 * Sets the Content-Type of this part. 
	 * Updates header with new content type and correct encoding.
	 */
    public void setContentType(String contentType)
    {
		header.setContentType(contentType);
    	updateEncoding();
    }

    /**
     * Sets the type as given, without the charset rewrite done by setContentType.
     */
    public void explictContentType(String contentType)
    {
    	header.setContentType(contentType);
    }

	/**
	 * Returns the content of this part. This will not be the raw
     * content of the SOAP part, but a decoded version (base64 for example
     * is decoded first)
	 */
	public String getContent() throws UnsupportedEncodingException
	{
		if ((content == null) && (encoded != null))
		{
			content = new String(Decoder.decode(encoded), encoding);
		}
		return content;
	}

	/**
	 * Returns the encoded content of this part, or null if it is not encoded
	 */
	public String getEncodedContent()
	{
		return encoded;
	}

	public void setContent(String content, String encoding)
	{
		this.content = content;
		this.encoding = encoding;
    	updateEncoding();
	}
	
    /**
     * Returns the content of this part as a byte array. 
     */
	public byte[] getBinaryContent() throws UnsupportedEncodingException
	{
		// Decoded content takes precedence over encoded. The result is null when neither is set or
		// when encoding is null.
		if ((content == null) && (encoded != null))
		{
			return Decoder.decode(encoded);
		}

		if ((content != null) && (encoding != null))
		{
			return content.getBytes(encoding);
		}

		return null;
	}

	public HttpHeader getHeader()
	{
		return (header);
	}

	/**
	 * Returns this SOAP part as a string with HTTP header
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
        buffer.append(header);
		// A base64 part that has not been decoded yet appends "null" here.
		buffer.append(content);
		return buffer.toString();
	}
}
