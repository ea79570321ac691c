/*
 * Parses XML from a stream, a URI or a string into DOM Documents, and creates empty Documents,
 * using a CachedParser that holds one non-validating and one validating DocumentBuilder. Both
 * builder factories are static, so every CachedParser shares them, and a static block configures
 * them once. Each public method takes a CachedParser from the cache with hold() and picks a
 * builder. The parsing methods install a fresh SAXErrorHandler on that builder, parse, then ask
 * the handler to throw any problem it collected. The finally block releases the CachedParser, so
 * it goes back to the cache even when parsing throws.
 */
package com.fenlefen.common.xml;

import com.fenlefen.common.util.SAXErrorHandler;
import com.fenlefen.system.Cache;
import com.fenlefen.system.ThreadLocalCache;
import com.fenlefen.trace.Trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParserCache {
	/**
	 * factory() is the hook the cache uses to build a new CachedParser. A
	 * ParserConfigurationException from construction is traced and turned into an Error, so
	 * callers of hold() get an unchecked failure rather than a checked one.
	 */
	private static Cache cache = new ThreadLocalCache() { 
			public Object factory() {
				try {
					return new CachedParser();
				}
				catch (Exception e) {
					Trace.error(e);
					throw new Error("");
				}
			}
		};

	/**
	 * Implementation-specific attributes are best effort. If the parser implementation does not
	 * recognise the name, it throws IllegalArgumentException, which is only traced, so the factory
	 * keeps its default for that setting and the static initialisation goes on.
	 */
	static void setAttribute(DocumentBuilderFactory factory, String name, Object value) {
		try {
			factory.setAttribute(name, value);
		}
		catch (IllegalArgumentException e) {
			Trace.error("Error setting attribute '" + name + "' in " + factory.getClass().getName(), e);
		}
	}
	
	static class CachedParser { 
		/**
		 * These factories are shared statics, while each CachedParser gets its own builders.
		 * Configuration happens only in the static block below, before any builder is created.
		 */
		private static DocumentBuilderFactory nonValidatingbuilderFactory = DocumentBuilderFactory.newInstance();
		private static DocumentBuilderFactory validatingbuilderFactory = DocumentBuilderFactory.newInstance();
		static {
			nonValidatingbuilderFactory.setNamespaceAware(true);
			nonValidatingbuilderFactory.setValidating(false);
			setAttribute(nonValidatingbuilderFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", new Boolean(false));
			setAttribute(nonValidatingbuilderFactory, "http://xml.org/sax/features/validation", new Boolean(false));
			// don't resolve external entities in the non-validating parser
			setAttribute(nonValidatingbuilderFactory, "http://xml.org/sax/features/external-general-entities", Boolean.FALSE);
			setAttribute(nonValidatingbuilderFactory, "http://xml.org/sax/features/external-parameter-entities", Boolean.FALSE);
			validatingbuilderFactory.setNamespaceAware(true);
			validatingbuilderFactory.setValidating(true);
			// the validating parser still loads the DTD, but does not resolve external general entities
			setAttribute(validatingbuilderFactory, "http://xml.org/sax/features/external-general-entities", Boolean.FALSE);
			Trace.debug("Document builder implementation: " + nonValidatingbuilderFactory.getClass().getName());
		}
		private DocumentBuilder builder;
		private DocumentBuilder validatingBuilder;
		
		/**
		 * Construction is synchronized on the class because both factories are shared statics that
		 * the JAXP API does not promise are thread-safe. Concurrent first calls from several
		 * threads are serialised here.
		 */
		private CachedParser() throws ParserConfigurationException {
			// can't run multithreaded
			synchronized (getClass()) {
				builder = nonValidatingbuilderFactory.newDocumentBuilder();
				validatingBuilder = validatingbuilderFactory.newDocumentBuilder();
			}
		}
	}

	//
	// public interface
	//
	public static Document getDocument(InputStream is, boolean validate) throws SAXException, IOException {
		CachedParser cachedParser = null;
		try {
			cachedParser = (CachedParser) cache.hold();
			DocumentBuilder theBuilder = validate ? cachedParser.validatingBuilder : cachedParser.builder;
			SAXErrorHandler err = new SAXErrorHandler();
			theBuilder.setErrorHandler(err);
			Document doc = theBuilder.parse(is);
			// The handler is told whether validation was requested and whether the parsed document
			// declared a DOCTYPE. Whether those two facts turn collected errors into an exception
			// is decided inside SAXErrorHandler.
			err.throwException(validate, doc.getDoctype() != null);
			return doc;
		}
		finally {
			// unless we do the release(cachedParser) we won't use the cache!
			cache.release(cachedParser);
		}
	}
	
	public static Document getDocument(String uri) throws SAXException, ParserConfigurationException, IOException {
		CachedParser cachedParser = null;
		try {
			cachedParser = (CachedParser) cache.hold();
			// The URI variant always uses the validating builder, whatever the document contains.
			SAXErrorHandler err = new SAXErrorHandler(1);
			cachedParser.validatingBuilder.setErrorHandler(err);
			Document doc = cachedParser.validatingBuilder.parse(uri);
			err.throwException();
			return doc;
		}
		finally {
			// unless we do the release(cachedParser) we won't use the cache!
			cache.release(cachedParser);
		}
	}

	public static Document getDocument(String xml, boolean validate, boolean doesDTDExist) throws SAXException, ParserConfigurationException, IOException {
	
        CachedParser cachedParser = null;
        try {
            cachedParser = (CachedParser) cache.hold();
            DocumentBuilder theBuilder = null;
            if (validate)
            	theBuilder = cachedParser.validatingBuilder;
            else
            	theBuilder = cachedParser.builder;
            SAXErrorHandler err = null;
            // The handler built with argument 1 is used only when both flags are true. For
            // example, validate=true with doesDTDExist=false still parses with the validating
            // builder but uses the default handler.
            if (validate && doesDTDExist) {
            		err = new SAXErrorHandler(1);
            } else
            	err = new SAXErrorHandler();    
            theBuilder.setErrorHandler(err);
            // The string is fed as characters through a reader, so the parser reads the text as
            // given rather than decoding bytes.
            StringReader reader = new StringReader(xml);
            BufferedReader breader = new BufferedReader(reader);
            InputSource source = new InputSource(breader);
            Document doc = theBuilder.parse(source);
            err.throwException();
            return doc;
        }
        finally {
            cache.release(cachedParser);
        }
	}
	
	/**
	 * With no argument, the empty document comes from the validating builder.
	 */
	public static Document newDocument() {
	    return newDocument(true);
	}
		
	public static Document newDocument(boolean validate) {
		CachedParser cachedParser = null;
		try {
			cachedParser = (CachedParser) cache.hold();
			DocumentBuilder theBuilder = null;
			if (validate)
				theBuilder = cachedParser.validatingBuilder;
			else
				theBuilder = cachedParser.builder;
	
			// Here validate only chooses which builder creates the empty Document. Nothing is
			// parsed, so no error handler is set.
			Document document = theBuilder.newDocument();
			return document;
	
		}
		finally {
			// unless we do the release(cachedParser) we won't use the cache!
			cache.release(cachedParser);
		}
		
	}
}
