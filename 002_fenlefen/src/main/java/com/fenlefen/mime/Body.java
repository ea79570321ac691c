package com.fenlefen.mime;

import com.fenlefen.dwe.InputStreamContentSource;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The body of a MIME entity. The factories that make the bodies of each MIME type
 * are registered here.
 */
public abstract class Body {
	private static final Map<String, BodyFactory> factories = new ConcurrentHashMap<String, BodyFactory>();

	/** text/xml in UTF-8 */
	public static final ContentType CT_TEXT_XML_UTF8 = parseType("text/xml; charset=utf-8");

	/** The type of a body whose headers name none (RFC 2045). */
	private static final ContentType CT_DEFAULT = parseType("text/plain; charset=us-ascii");

	protected final HeaderSet headers;
	protected final ContentType contentType;

	/**
	 * @param headers the entity's headers, or null for none but the Content-Type
	 */
	protected Body(HeaderSet headers, ContentType contentType) {
		if (headers == null) {
			headers = new HeaderSet();
			headers.setHeader("Content-Type", contentType.toHeaderValue());
		}
		this.headers = headers;
		this.contentType = contentType;
	}

	/**
	 * Registers the factory for the bodies of a MIME type, replacing the one
	 * registered before for that type.
	 *
	 * @param mimeType the type, e.g. "application/json"
	 */
	public static void registerFactory(String mimeType, BodyFactory factory) {
		factories.put(mimeType.toLowerCase(), factory);
	}

	/**
	 * Makes the body of the given type from its content: with the factory
	 * registered for the type if there is one, else an {@link XMLBody} for XML types,
	 * a {@link CompoundBody} for multipart types, or a body that holds the bytes.
	 *
	 * @param contentType the type, or null to take it from the headers
	 */
	public static Body create(HeaderSet headers, ContentType contentType, InputStreamContentSource source) throws IOException {
		if (contentType == null)
			contentType = (ContentType)headers.getParsed(ContentType.parser);
		if (contentType == null)
			contentType = CT_DEFAULT;
		String type = contentType.toString();
		BodyFactory factory = factories.get(type);
		if (factory != null)
			return factory.createBody(headers, contentType, source);
		if (type.startsWith("multipart/"))
			return new CompoundBody(headers, contentType, source);
		if (type.equals("text/xml") || type.equals("application/xml") || type.endsWith("+xml"))
			return new XMLBody(headers, contentType, source);
		return new RawBody(headers, contentType, source);
	}

	public ContentType getContentType() {
		return contentType;
	}

	/**
	 * Writes the body as a MIME entity: its headers, an empty line, its content.
	 *
	 * @param flags no flags are defined; pass 0
	 */
	public void write(OutputStream out, int flags) throws IOException {
		headers.write(out, flags);
		out.write('\r');
		out.write('\n');
		writeContent(out, flags);
	}

	/**
	 * Writes the content of the body alone.
	 *
	 * @param flags no flags are defined; pass 0
	 */
	public abstract void writeContent(OutputStream out, int flags) throws IOException;

	private static ContentType parseType(String value) {
		try {
			return (ContentType)ContentType.parser.parse(value);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
