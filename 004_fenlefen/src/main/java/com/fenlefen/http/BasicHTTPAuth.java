package com.fenlefen.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The credentials of an HTTP basic "Authorization" header (RFC 7617). {@link #user} and
 * {@link #pass} are null when the header is not a well-formed basic one. The realm is the
 * one the caller would challenge with; it takes no part in the parsing.
 */
public class BasicHTTPAuth {
	public final String user;
	public final String pass;

	public BasicHTTPAuth(String authorization, String realm) {
		String u = null, p = null;
		if (authorization != null) {
			// A limit of 2 keeps everything after the first run of spaces as the token, so "Basic
			// dTpw" gives the token "dTpw".
			String[] parts = authorization.trim().split("\\s+", 2);
			if (parts.length == 2 && parts[0].equalsIgnoreCase("Basic")) {
				try {
					String decoded = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8);
					int colon = decoded.indexOf(':');
					// Only the first colon splits, so a password may hold colons: "u:a:b" gives
					// user "u" and pass "a:b".
					if (colon >= 0) {
						u = decoded.substring(0, colon);
						p = decoded.substring(colon + 1);
					}
				} catch (IllegalArgumentException e) {
					// not base64: no credentials
				}
			}
		}
		user = u;
		pass = p;
	}
}
