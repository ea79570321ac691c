package com.fenlefen.mime;

/**
 * Makes the bodies of one MIME type. A factory is registered for its type with
 * {@link Body#registerFactory(String, BodyFactory)}.
 */
public interface BodyFactory {
}
