package com.fenlefen.mime;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The type of a body, as named by an authority: for {@link Authority#MIME} a MIME
 * type such as "text/xml", with its parameters (e.g. charset).
 */
public class ContentType {

	/** Who defines the names of the types. */
	public enum Authority {
		MIME
	}

	/** Reads a Content-Type header value (RFC 2045) into a ContentType. */
	public static final HeaderSet.Parser parser = new HeaderSet.Parser() {
		public String getHeaderName() {
			return "Content-Type";
		}

		public Object parse(String value) throws ParseException {
			return ContentType.parse(value);
		}
	};

	private final Authority authority;
	private final String type;
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public ContentType(Authority authority, String type) {
		this.authority = authority;
		this.type = type;
	}

	/** @return the value of the named parameter (name matched without regard to case), or null */
	public Object get(String name) {
		return params.get(name.toLowerCase());
	}

	/** @return the type's name, e.g. "application/json" */
	@Override
	public String toString() {
		return type;
	}

	/** @return the type with its parameters, as a Content-Type header value */
	String toHeaderValue() {
		StringBuilder sb = new StringBuilder(type);
		for (Map.Entry<String, String> p : params.entrySet()) {
			sb.append("; ").append(p.getKey()).append('=');
			String v = p.getValue();
			if (v.length() > 0 && v.matches("[^\\s()<>@,;:\\\\\"/\\[\\]?=]+"))
				sb.append(v);
			else
				sb.append('"').append(v.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return sb.toString();
	}

	private static ContentType parse(String value) throws ParseException {
		int semi = value.indexOf(';');
		String type = (semi < 0 ? value : value.substring(0, semi)).trim().toLowerCase();
		int slash = type.indexOf('/');
		if (slash <= 0 || slash == type.length() - 1)
			throw new ParseException("no type/subtype in content type: " + value, 0);
		ContentType ct = new ContentType(Authority.MIME, type);
		int pos = semi;
		int len = value.length();
		while (pos >= 0 && pos < len) {
			pos++; // past ';'
			int eq = value.indexOf('=', pos);
			if (eq < 0) {
				if (value.substring(pos).trim().length() == 0)
					break;
				throw new ParseException("parameter without value in content type: " + value, pos);
			}
			String name = value.substring(pos, eq).trim().toLowerCase();
			pos = eq + 1;
			while (pos < len && Character.isWhitespace(value.charAt(pos)))
				pos++;
			StringBuilder v = new StringBuilder();
			if (pos < len && value.charAt(pos) == '"') {
				pos++;
				while (pos < len && value.charAt(pos) != '"') {
					char c = value.charAt(pos++);
					if (c == '\\' && pos < len)
						c = value.charAt(pos++);
					v.append(c);
				}
				if (pos >= len)
					throw new ParseException("unterminated quoted string in content type: " + value, pos);
				pos++;
				int next = value.indexOf(';', pos);
				pos = next < 0 ? len : next;
			} else {
				int next = value.indexOf(';', pos);
				int end = next < 0 ? len : next;
				v.append(value.substring(pos, end).trim());
				pos = end;
			}
			if (name.length() == 0)
				throw new ParseException("parameter without name in content type: " + value, pos);
			ct.params.put(name, v.toString());
		}
		return ct;
	}
}
