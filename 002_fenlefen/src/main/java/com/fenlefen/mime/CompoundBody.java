/*
 * Parses a multipart body's bytes into a list of part bodies and writes them back between boundary
 * lines. The constructor reads the whole content, finds the first "--boundary", then loops. Each
 * pass skips the rest of the boundary line, finds the next CRLF "--boundary" delimiter, reads the
 * part's headers from that slice, and hands the remaining bytes to Body.create. The parts and the
 * boundary are fixed once construction ends.
 */
package com.fenlefen.mime;

import com.fenlefen.dwe.InputStreamContentSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** A multipart body (RFC 2046): its parts, each a body with its own headers. */
public class CompoundBody extends Body {
	private final List<Body> parts = new ArrayList<Body>();
	private final String boundary;

	CompoundBody(HeaderSet headers, ContentType contentType, InputStreamContentSource source) throws IOException {
		super(headers, contentType);
		// The boundary is required, since it alone splits the parts.
		boundary = (String)contentType.get("boundary");
		if (boundary == null || boundary.length() == 0)
			throw new IOException("multipart body without boundary: " + contentType.toHeaderValue());
		byte[] content = source.getInputStream().readAllBytes();
		byte[] dashBoundary = ("--" + boundary).getBytes("ISO-8859-1");
		byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");

		int pos = indexOf(content, dashBoundary, 0);
		// The first boundary must open the content or follow a CRLF; the two bytes before it must
		// begin a delimiter.
		if (pos < 0 || (pos > 0 && indexOf(content, delimiter, pos - 2) != pos - 2))
			throw new IOException("multipart body without its first boundary");
		pos += dashBoundary.length;
		while (true) {
			// Two dashes right after a boundary mark the close delimiter. So "--b--" alone yields
			// no parts.
			if (pos + 1 < content.length && content[pos] == '-' && content[pos + 1] == '-')
				break; // close delimiter
			// Skips whatever else is on the boundary line, such as padding, up to its LF.
			int lineEnd = indexOf(content, new byte[] { '\n' }, pos);
			if (lineEnd < 0)
				throw new IOException("multipart body ends after a boundary");
			int start = lineEnd + 1;
			// The search starts two bytes back so that the boundary line's own CRLF can serve as
			// the delimiter. For example, with "--b\r\n--b--", start is 5 and the delimiter is
			// found at 3. The part then gets length max(3-5, 0) = 0 and parses as an empty
			// text/plain body.
			int end = indexOf(content, delimiter, start - 2);
			if (end < 0)
				throw new IOException("multipart body without its closing boundary");
			// The CRLF before the next boundary belongs to the delimiter, so it is not part of the
			// content.
			ByteArrayInputStream in = new ByteArrayInputStream(content, start, Math.max(end - start, 0));
			HeaderSet partHeaders = new HeaderSet();
			// Reads the headers up to the empty line. What stays in the stream is the part's
			// content.
			partHeaders.parseMIME(in);
			// A null type makes create take it from the part's headers. A nested multipart part
			// becomes a CompoundBody in turn.
			parts.add(Body.create(partHeaders, null, new InputStreamContentSource(in)));
			// Moves to just after "--boundary", where the close check or the next line end is
			// made.
			pos = end + delimiter.length;
		}
	}

	/**
	 * @return the root part: the one whose Content-ID the "start" parameter names,
	 *         else the first part
	 */
	public Body getStartPart() {
		String start = (String)contentType.get("start");
		if (start != null) {
			for (Body part : parts) {
				String id = part.headers.getHeader("Content-ID");
				// A Content-ID matches if it is equal to the start value or equal once one pair of
				// angle brackets is removed from each, so "<root>" matches "root".
				if (id != null && (id.equals(start) || stripAngles(id).equals(stripAngles(start))))
					return part;
			}
		}
		// There may be no parts, so the result can be null.
		return parts.isEmpty() ? null : parts.get(0);
	}

	/**
	 * Writes the parts between boundaries.
	 *
	 * @param flags no flags are defined; pass 0
	 */
	@Override
	public void writeContent(OutputStream out, int flags) throws IOException {
		byte[] dashBoundary = ("--" + boundary).getBytes("ISO-8859-1");
		for (Body part : parts) {
			out.write(dashBoundary);
			out.write('\r');
			out.write('\n');
			// After each part a CRLF is written, which with the next dash boundary forms the
			// delimiter.
			part.write(out, flags);
			out.write('\r');
			out.write('\n');
		}
		out.write(dashBoundary);
		out.write('-');
		out.write('-');
		out.write('\r');
		out.write('\n');
	}

	private static String stripAngles(String id) {
		id = id.trim();
		if (id.startsWith("<") && id.endsWith(">"))
			return id.substring(1, id.length() - 1);
		return id;
	}

	/**
	 * A plain byte-by-byte search. A negative from counts as 0, and -1 is returned when the
	 * pattern does not fit.
	 */
	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
