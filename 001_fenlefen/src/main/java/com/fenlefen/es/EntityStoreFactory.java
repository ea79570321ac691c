package com.fenlefen.es;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Makes entity stores for URLs. The stores are XML files, named by "file:" URLs
 * ("file:/path/store.xml", "file:///path/store.xml" or "file:relative/store.xml").
 */
public class EntityStoreFactory {
	/**
	 * The one shared instance holds no state.
	 */
	private static final EntityStoreFactory instance = new EntityStoreFactory();

	public static EntityStoreFactory getInstance() {
		return instance;
	}

	/**
	 * @return an unconnected store for the URL; {@link EntityStore#connect} opens it
	 */
	public EntityStore getEntityStoreForURL(String url) throws EntityStoreException {
		// This call only checks the URL. A non-file URL throws here, before any store is made.
		fileForURL(url);
		return new EntityStore();
	}

	/**
	 * @return the names of the connection properties a store at that URL needs; a
	 *         store file needs none
	 */
	public String[] getPropsForURL(String url) {
		return new String[0];
	}

	static File fileForURL(String url) throws EntityStoreException {
		if (url == null || !url.startsWith("file:")) {
			throw new EntityStoreException("Not a file URL: " + url);
		}
		try {
			URI uri = new URI(url);
			// File(URI) takes only hierarchical URIs without an authority.
			// "file:relative/store.xml" is opaque and falls through to the plain path.
			if (!uri.isOpaque() && uri.getAuthority() == null) {
				return new File(uri);
			}
		} catch (URISyntaxException e) {
			// not escaped as a URI: take the path as written
		}
		// On this path percent escapes are kept as written, not decoded.
		return new File(url.substring("file:".length()));
	}
}
