package com.fenlefen.mime;

import com.fenlefen.dwe.InputStreamContentSource;

import java.io.IOException;

/**
 * Makes the bodies of one MIME type. A factory is registered for its type with
 * {@link Body#registerFactory(String, BodyFactory)}.
 */
public interface BodyFactory {
	/** Makes the body of the given headers and type from its content. */
	Body createBody(HeaderSet headers, ContentType contentType, InputStreamContentSource source) throws IOException;
}
