package com.fenlefen.log;

import com.fenlefen.circuit.Message;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the parts of a message's HTTP payload for the log: the request line
 * (from "http.request.verb" and "http.request.uri"), the headers ("http.headers")
 * and the body ("content.body"). A part the message does not hold is left out.
 */
public class LogUtility {

	/**
	 * Written only when both verb and uri are set. The version is always HTTP/1.1, and no line end
	 * is written.
	 */
	public static void getRequestLine(Message m, OutputStream os) throws IOException {
		Object verb = m.get("http.request.verb");
		Object uri = m.get("http.request.uri");
		if (verb != null && uri != null)
			os.write((verb + " " + uri + " HTTP/1.1").getBytes(StandardCharsets.ISO_8859_1));
	}

	public static void getHeaders(Message m, OutputStream os) throws IOException {
		Object headers = m.get("http.headers");
		// A value of another type is skipped, the same as a missing one.
		if (headers instanceof HeaderSet)
			((HeaderSet) headers).write(os, 0);
	}

	public static void getBody(Message m, OutputStream os, int flags) throws IOException {
		Object body = m.get("content.body");
		// flags are passed to Body.write unchanged.
		if (body instanceof Body)
			((Body) body).write(os, flags);
	}
}
