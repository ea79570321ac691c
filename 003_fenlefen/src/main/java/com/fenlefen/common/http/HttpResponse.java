package com.fenlefen.common.http;

import java.net.URI;
import java.net.URL;

/**
 * Data File Response
 */
public class HttpResponse {
	/** The Source URL */
	public final URL source;
	/** Location after redirects, if any */
	public final URI location;
	/** Response */
	public final byte[] data;
	/** The content type */
	public final String contentType;
	/**
	 * Data File Response
	 * @param source The Source URL
	 * @param location The final location for the file, in case of redirects
	 * @param data The file data
	 * @param contentType the data mime type
	 */
	public HttpResponse(URL source, URI location, byte[] data, String contentType) {
		// source is null for responses built from data: URIs.
		this.source = source;
		this.location = location;
		// The array is stored as given, so changes made to it elsewhere show through data.
		this.data = data;
		this.contentType = contentType;
	}
}
