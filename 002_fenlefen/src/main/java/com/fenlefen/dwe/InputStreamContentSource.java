package com.fenlefen.dwe;

import java.io.InputStream;

/**
 * The content of a MIME body, read from a stream (e.g. a servlet request's input).
 */
public class InputStreamContentSource {
	private final InputStream in;

	public InputStreamContentSource(InputStream in) {
		this.in = in;
	}

	public InputStream getInputStream() {
		return in;
	}
}
