/*
 * Keeps a cache of CachedTransformer objects, each holding an identity Transformer built from one
 * shared TransformerFactory, which getFactory also exposes.
 */
package com.fenlefen.common.xml;

import com.fenlefen.system.Cache;
import com.fenlefen.system.ThreadLocalCache;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

public class XmlTransformerCache {

	private static final Cache<CachedTransformer> cache = new ThreadLocalCache<CachedTransformer>() {

		@Override
		public CachedTransformer factory() {
			return transformerFactory();
		}
	};

	public static class CachedTransformer {
		private static TransformerFactory transformerFactory = TransformerFactory.newInstance();
		public Transformer transformer;

		private CachedTransformer() throws ParserConfigurationException, TransformerConfigurationException {
			// The factory is shared by every instance and is not guaranteed thread safe, so
			// transformers are created under its lock.
			synchronized(transformerFactory) {
				// newTransformer with no stylesheet gives an identity transform that copies its
				// source to the result.
				transformer = transformerFactory.newTransformer();
			}

		}
	}

	private static CachedTransformer transformerFactory() {
		try {
			return new CachedTransformer();
		} catch (Exception e) {
			// Any creation failure becomes an unchecked Error, which keeps the cache factory free
			// of checked exceptions.
			throw new java.lang.Error();
		}
	}

	public static TransformerFactory getFactory() {
		return CachedTransformer.transformerFactory;
	}

	/**
	 * takes a transformer from the cache; hand it back with release when finished
	 * 
	 * @return the cached transformer
	 */
	public static final CachedTransformer get() {
		CachedTransformer o = cache.hold();
		return o;
	}

	public static final void release(CachedTransformer o) {
		cache.release(o);
	}

}
