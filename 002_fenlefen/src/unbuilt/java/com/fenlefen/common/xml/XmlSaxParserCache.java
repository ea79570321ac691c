/*
 * Runs SAX parses of an InputStream into a caller's DefaultHandler. Each CachedSaxParser owns its
 * own SAXParserFactory, which it configures when built: namespaces on; validation, external DTD
 * loading, DTD grammar loading and both kinds of external entity off. The static initializer picks
 * the cache type from the system property xmlSaxParserMaxPoolSize: a positive value gives a
 * PoolCache of that size, anything else a ThreadLocalCache. Both kinds of cache create entries
 * through saxFactory(). parseStream holds a CachedSaxParser, makes a new SAXParser from its
 * factory for that one parse, and releases the holder in finally.
 */
package com.fenlefen.common.xml;

import com.fenlefen.system.Cache;
import com.fenlefen.system.PoolCache;
import com.fenlefen.system.ThreadLocalCache;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSource;
import java.text.MessageFormat;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlSaxParserCache {
	public static class CachedSaxParser {
		private SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		/**
		 * This static flag makes the constructor log the JAXP implementation details only on the
		 * first CachedSaxParser it builds.
		 */
		static boolean once = false;
		private CachedSaxParser() throws ParserConfigurationException, TransformerConfigurationException 
		{
			// get all the Trace info at startup
			if(!once){
				outputJaxpImplementationInfo();
				once = true;
			}
			
			try {
				// dont validate by default
				this.setValidationStatus(false);
				// don't support external entities by default
				this.setSupportExternalEntities(false);
			}
			catch (SAXException e) {
				// SAXException from setting a feature is rewrapped here, and saxFactory() then
				// turns any constructor failure into an Error.
				throw new TransformerConfigurationException(e);
			}
			
		}
		public SAXParser getParser() throws SAXException {
			try {
				// Every call creates a new SAXParser, so only the configured factory is reused.
				// ParserConfigurationException is rewrapped as SAXException to fit parseStream's
				// signature.
				return saxParserFactory.newSAXParser();
			}
			catch (ParserConfigurationException pce) {
				throw new SAXException(pce);
			}
		}
	  private void setSupportExternalEntities(boolean enable) throws SAXNotRecognizedException, SAXNotSupportedException, ParserConfigurationException 
	  {    
		  synchronized(saxParserFactory) 
		  {
			  saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", enable);
			  saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", enable);
	    } 
	  }
	
		private void setValidationStatus(boolean newValidationStatus) throws ParserConfigurationException, SAXException 
		{	
		
			synchronized(saxParserFactory) 
			{
				// The three features move together, so false stops both validation and any loading
				// of an external DTD or its grammar. Namespace support is set on whatever value is
				// passed.
				saxParserFactory.setFeature("http://xml.org/sax/features/validation", newValidationStatus);
				saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", newValidationStatus);
				saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", newValidationStatus);
				saxParserFactory.setFeature("http://xml.org/sax/features/namespaces", true);
			} 
		}
		
	}

	private static Cache<CachedSaxParser> cache;

	static {
		int poolSize = 0;
		try {
			// Integer.getInteger returns the default 0 when the property is missing or not an
			// integer. For example, -DxmlSaxParserMaxPoolSize=8 gives a pool of 8, while 0 or -1
			// falls through to the thread-local cache.
			poolSize = Integer.getInteger("xmlSaxParserMaxPoolSize", 0);
		}
		catch (Throwable t) {}
		if (poolSize > 0) {
			cache = new PoolCache<CachedSaxParser>(poolSize) {
				public CachedSaxParser factory() {
					return saxFactory();
				}
			};
		}
		else {
			cache = new ThreadLocalCache<CachedSaxParser>() {
				public CachedSaxParser factory() {
					return saxFactory();
				}
			};
		}
	}

	private static void outputJaxpImplementationInfo() {
		Trace.info(getJaxpImplementationInfo("DocumentBuilderFactory", DocumentBuilderFactory.newInstance().getClass()));
		Trace.info(getJaxpImplementationInfo("XPathFactory", XPathFactory.newInstance().getClass()));
		Trace.info(getJaxpImplementationInfo("TransformerFactory", TransformerFactory.newInstance().getClass()));
		Trace.info(getJaxpImplementationInfo("SAXParserFactory", SAXParserFactory.newInstance().getClass()));
		}

	@SuppressWarnings("unchecked")
	private static String getJaxpImplementationInfo(String componentName, Class componentClass) {
		  CodeSource source = componentClass.getProtectionDomain().getCodeSource();
		  return MessageFormat.format("{0} implementation: {1} loaded from: {2}",
			componentName,
			componentClass.getName(),
			source == null ? "Java Runtime" : source.getLocation());
		}

	private static CachedSaxParser saxFactory() {
		try {
			return new CachedSaxParser();
		}
		catch (Exception e) {
			throw new Error(e);
		}
	}
	
	public static final void parseStream(InputStream is, DefaultHandler handler) throws IOException, SAXException {
		// hold() is called before the try, so if it throws there is nothing to release.
		CachedSaxParser saxParser = cache.hold();
		try {
			saxParser.getParser().parse(is, handler);
		}
		finally {
			cache.release(saxParser);
		}
	}
}
