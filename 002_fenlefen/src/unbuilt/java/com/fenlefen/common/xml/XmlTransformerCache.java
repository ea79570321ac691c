/*
 * Hands out CachedTransformer holders, each wrapping one Transformer made from a single shared
 * static TransformerFactory, which getFactory() also exposes. Callers get() a holder, use its
 * public transformer field, and must pass it back to release(). get() itself never returns it to
 * the cache.
 */
package com.fenlefen.common.xml;

import com.fenlefen.system.Cache;
import com.fenlefen.system.ThreadLocalCache;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

public class XmlTransformerCache {
	private static final Cache cache = new ThreadLocalCache() { public Object factory() { return transformerFactory(); } };

	public static class CachedTransformer { 
		private static TransformerFactory transformerFactory = TransformerFactory.newInstance();
		
		public Transformer transformer;
		private CachedTransformer() throws ParserConfigurationException, TransformerConfigurationException {
			// Creation locks the shared factory because the JAXP API does not promise that
			// TransformerFactory is thread-safe.
			synchronized (transformerFactory) {
				transformer = transformerFactory.newTransformer();
			}
		}
	}

	private static Object transformerFactory() {
		try {
			return new CachedTransformer();
		}
		catch (Exception e) {
			// A creation failure becomes an unchecked Error, which reaches the caller of get().
			throw new Error();
		}
	}

	public static TransformerFactory getFactory() {
		return CachedTransformer.transformerFactory;
	}
	
	public static final CachedTransformer get() {
		CachedTransformer cachedTransformer = (CachedTransformer) cache.hold();
		return cachedTransformer;
	}

	public static final void release(CachedTransformer cachedTransformer) {
		cache.release(cachedTransformer);
	}
}
