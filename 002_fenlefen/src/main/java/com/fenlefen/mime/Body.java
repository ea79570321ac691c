package com.fenlefen.mime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The body of a MIME entity. The factories that make the bodies of each MIME type
 * are registered here.
 */
public abstract class Body {
	private static final Map<String, BodyFactory> factories = new ConcurrentHashMap<String, BodyFactory>();

	/**
	 * Registers the factory for the bodies of a MIME type, replacing the one
	 * registered before for that type.
	 *
	 * @param mimeType the type, e.g. "application/json"
	 */
	public static void registerFactory(String mimeType, BodyFactory factory) {
		factories.put(mimeType.toLowerCase(), factory);
	}
}
