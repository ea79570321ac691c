package com.fenlefen.mime;

import com.fenlefen.dwe.InputStreamContentSource;

import java.io.IOException;
import java.io.OutputStream;

/** A body of a type that has no body class of its own: it holds the bytes. */
class RawBody extends Body {
	private final byte[] content;

	RawBody(HeaderSet headers, ContentType contentType, InputStreamContentSource source) throws IOException {
		super(headers, contentType);
		this.content = source.getInputStream().readAllBytes();
	}

	@Override
	public void writeContent(OutputStream out, int flags) throws IOException {
		out.write(content);
	}
}
