/*
 * Parses and builds data: URIs of the form data:<mime>;<encoding>,<payload>. parse reads the
 * public data field, set by the string constructor or directly, and fills mimeType, encoding and
 * encodedData, throwing MalformedURLException when the text lacks the data: prefix or a single
 * comma. generate works the other way, base64-encoding a stream and setting all four fields.
 */
package com.fenlefen.common;

import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.IOUtils;

public class DataURI {
	public String data;
	private static final  String EXPECTED_DATA = "data:";
	protected String mimeType;
	protected String encoding;
	protected String encodedData;
	public DataURI() {
	}

	public DataURI(final String uri) throws MalformedURLException {
		data = uri;
		parse();
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getEncodedData() {
		return encodedData;
	}

	public void parse() throws MalformedURLException {
		if (null == data) {
			if (Trace.isVerboseEnabled())
				Trace.verbose("The Data URI is empty");
			throw new MalformedURLException("Data URI is undefined");
		}

		if (!this.data.startsWith(EXPECTED_DATA)) {
			if (Trace.isVerboseEnabled())
				Trace.verbose("The Data URI does not start with expected value [" + EXPECTED_DATA + "], Data URI [" + data + "]");
			throw new MalformedURLException("Malformed Data URI format");
		}

		if (data.indexOf(',') < 0) {
			if (Trace.isVerboseEnabled())
				Trace.verbose("The Data URI does not contain a , separator, Data URI [" + data + "]");
			throw new MalformedURLException("Unexpected Data URI format, Data URI [" + data + "]");
		}

		// Splitting on every comma means a payload containing a comma yields three or more parts
		// and is rejected. Example: "data:text/plain;base64,SGk=" gives "data:text/plain;base64"
		// and "SGk=".
		String[] parts = data.split(",");
		if (parts.length != 2) {
			if (Trace.isVerboseEnabled())
				Trace.verbose("The Data URI does not contain exactly 2 substrings separated by a comma separator. Data URI [" + data + "]");
			throw new MalformedURLException("Data URI does not conform to the specification");
		}

		// For that example the text between ':' and ';' gives "text/plain", and the next step
		// takes "base64" after the ';'.
		mimeType = parts[0].indexOf(";") != -1 ? parts[0].substring(parts[0].indexOf(":") + 1, parts[0].indexOf(";")) : parts[0].substring(parts[0].indexOf(":") + 1);
		encoding = parts[0].substring(parts[0].indexOf(";") + 1);
		encodedData = parts[1];
	}

	public String generate(InputStream is,String mediaType) throws IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		// A line length of 0 turns off line breaks, keeping the encoded payload on one line as a
		// URI needs.
		OutputStream out = new Base64OutputStream(byteOut, true, 0, null);
		out.write(IOUtils.toByteArray(is));
		// Closing writes the final base64 block and padding, so byteOut is only complete after
		// this call.
		out.close();
		encodedData = new String(byteOut.toByteArray(),"UTF-8");
		mimeType = mediaType;
		encoding = "base64";
		this.data = String.format("data:%s;%s,%s",mimeType,encoding,encodedData);
		return this.data;
	}
}
