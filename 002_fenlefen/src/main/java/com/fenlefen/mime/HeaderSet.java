package com.fenlefen.mime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The headers of a MIME entity or HTTP message: names (matched without regard to
 * case) with one or more values each, kept in the order they were added.
 */
public class HeaderSet {

	/** Reads the value of one named header into an object, e.g. {@link ContentType#parser}. */
	public interface Parser {
		/** @return the name of the header that this parser reads */
		String getHeaderName();

		Object parse(String value) throws ParseException;
	}

	private final List<String[]> headers = new ArrayList<String[]>();

	/** Adds a value to the header, after those it has. */
	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	/** Sets the header to this single value, replacing those it had. */
	public void setHeader(String name, String value) {
		for (int i = 0; i < headers.size(); i++) {
			if (headers.get(i)[0].equalsIgnoreCase(name)) {
				headers.get(i)[1] = value;
				for (int j = headers.size() - 1; j > i; j--)
					if (headers.get(j)[0].equalsIgnoreCase(name))
						headers.remove(j);
				return;
			}
		}
		addHeader(name, value);
	}

	/** @return the header's first value, or null if it has none */
	public String getHeader(String name) {
		for (String[] h : headers)
			if (h[0].equalsIgnoreCase(name))
				return h[1];
		return null;
	}

	/**
	 * @return the parser's reading of its header, or null if the header is absent
	 * @throws IOException if the header's value does not parse
	 */
	public Object getParsed(Parser parser) throws IOException {
		String value = getHeader(parser.getHeaderName());
		if (value == null)
			return null;
		try {
			return parser.parse(value);
		} catch (ParseException pe) {
			throw new IOException("bad " + parser.getHeaderName() + " header: " + value, pe);
		}
	}

	/**
	 * Writes the headers as "Name: value" lines, each ended by CRLF.
	 *
	 * @param flags no flags are defined; pass 0
	 */
	public void write(OutputStream out, int flags) throws IOException {
		for (String[] h : headers)
			out.write((h[0] + ": " + h[1] + "\r\n").getBytes("ISO-8859-1"));
	}

	/**
	 * Reads MIME header lines (folded lines joined) from the stream up to the empty
	 * line that ends them, or the end of the stream, and adds them to this set. The
	 * stream is left at the first byte after the empty line.
	 */
	public void parseMIME(InputStream in) throws IOException {
		String name = null;
		StringBuilder value = null;
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && name != null) {
				value.append(' ').append(line.trim());
				continue;
			}
			if (name != null)
				addHeader(name, value.toString());
			int colon = line.indexOf(':');
			if (colon <= 0)
				throw new IOException("malformed MIME header line: " + line);
			name = line.substring(0, colon).trim();
			value = new StringBuilder(line.substring(colon + 1).trim());
		}
		if (name != null)
			addHeader(name, value.toString());
	}

	/** Reads one line, without its CRLF or LF; null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			line.write(c);
		if (c == -1 && line.size() == 0)
			return null;
		String s = line.toString("ISO-8859-1");
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}
}
