/*
 * Parses XML into DOM Documents and creates empty ones, reusing DocumentBuilders held by a cache
 * of CachedParser objects. Every builder comes from one statically configured factory that is
 * namespace aware, non-validating, and set not to load external DTDs or external entities. Callers
 * hold a parser, use it and release it in a finally block, so it goes back to the cache even when
 * parsing fails.
 */
package com.fenlefen.common.xml;

import com.fenlefen.common.util.SAXErrorHandler;
import com.fenlefen.system.Cache;
import com.fenlefen.system.ThreadLocalCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.security.CodeSource;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParserCache {

	final static Logger logger = LoggerFactory.getLogger(XmlParserCache.class);

	/**
	 * Wrapping the text in a reader means the parser reads characters directly rather than
	 * decoding bytes.
	 */
	public static InputSource getSource(String text) {
		Reader reader = new StringReader(text);
		return new InputSource(reader);
	}

	public static InputSource getSource(InputStream is, String encoding) {
		InputSource src = new InputSource(is);
		// When encoding is null the parser works the encoding out from the stream itself.
		src.setEncoding(encoding);
		return src;
	}
	
	private static Cache<CachedParser> cache = new ThreadLocalCache<CachedParser>() {
		@Override
		public CachedParser factory() {
			try {
				return new CachedParser();
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
				// A failure to create a parser is logged and turned into an Error, so callers of
				// hold need no checked exception.
				throw new java.lang.Error("");
			}
		}
	};

	/**
	 * An attribute the factory implementation does not recognise is logged and skipped rather than
	 * aborting class setup.
	 */
	static void setAttribute(DocumentBuilderFactory factory, String name, Object value) {
		try {
			factory.setAttribute(name, value);
		} catch (IllegalArgumentException e) {
			logger.error("Error setting attribute '"+name+"' in " + factory.getClass().getName(), e);
		}
	}
	
	
	static class CachedParser {

		private static DocumentBuilderFactory nonValidatingbuilderFactory = DocumentBuilderFactory.newInstance();
		static {
			nonValidatingbuilderFactory.setNamespaceAware(true);
			nonValidatingbuilderFactory.setValidating(false);
			
			setAttribute(nonValidatingbuilderFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", new Boolean(false));
			setAttribute(nonValidatingbuilderFactory, "http://xml.org/sax/features/validation", new Boolean(false));
			// do not resolve external entities
			try {
				nonValidatingbuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				nonValidatingbuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				logger.error("Error disabling external entities in " + nonValidatingbuilderFactory.getClass().getName(), e);
			}
			Class<?> clazz = nonValidatingbuilderFactory.getClass();
			CodeSource source = clazz.getProtectionDomain().getCodeSource();
			logger.debug("Document builder implementation: " + clazz.getName() + " from : " + (source == null ? "JRE" : source));
		}

		private DocumentBuilder builder;

		private CachedParser() throws ParserConfigurationException {
			// DocumentBuilderFactory is not guaranteed to be thread safe, so builders are created
			// from the shared factory under the class lock.
			synchronized(getClass()) {
				builder = nonValidatingbuilderFactory.newDocumentBuilder();
			}
		}

	}


	public static Document getDocument(InputSource is) throws SAXException, IOException {
		CachedParser t = null;
		try {
			t = cache.hold();
			DocumentBuilder theBuilder = t.builder;
			SAXErrorHandler err = new SAXErrorHandler(2);
			// The builder is reused, so a fresh handler is set before every parse and errors from
			// an earlier parse are not carried over.
			theBuilder.setErrorHandler(err);
			Document doc = theBuilder.parse(is);
			// Errors gathered during parsing are raised through the handler, which is also told
			// whether the document has a DOCTYPE.
			err.throwException(doc.getDoctype() != null);
			return doc;
		} finally {
			cache.release(t);
		}
	}


	public static Document newDocument() {
		CachedParser t = null;
		try {
			t = cache.hold();
			DocumentBuilder theBuilder = null;
			theBuilder = t.builder;
			Document document = theBuilder.newDocument();
			return document;
		} finally {
			cache.release(t);
		}
	}
}
