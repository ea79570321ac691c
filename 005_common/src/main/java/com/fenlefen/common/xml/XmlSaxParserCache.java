/*
 * Runs SAX parses of input streams into a caller's DefaultHandler, taking a CachedSaxParser from a
 * cache and returning it afterwards. The cache kind is chosen when the class loads: a PoolCache
 * bounded by the xmlSaxParserMaxPoolSize system property when that is positive, otherwise a
 * ThreadLocalCache. Each CachedSaxParser owns a SAXParserFactory with validation, DTD loading and
 * external entities off and namespaces and secure processing on. A new SAXParser is made from that
 * factory for each parse, and the JAXP implementations in use are logged on first construction.
 */
package com.fenlefen.common.xml;

import com.fenlefen.system.Cache;
import com.fenlefen.system.PoolCache;
import com.fenlefen.system.ThreadLocalCache;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlSaxParserCache
{

    final static Logger               logger = LoggerFactory
                                                                     .getLogger(XmlSaxParserCache.class);

    private static Cache<CachedSaxParser> cache;

    static
    {
	// determine if pooling is in use
	int poolSize = 0;
	try
	{
	    // Integer.getInteger returns 0 when the property is absent or not a number, and the empty
	    // catch leaves 0 if reading it throws; -DxmlSaxParserMaxPoolSize=8 gives a pool of 8.
	    poolSize = Integer.getInteger("xmlSaxParserMaxPoolSize", 0);
	}
	catch (Throwable t)
	{
	}

	// Zero or a negative size selects the ThreadLocalCache branch.
	if (poolSize > 0)
	{
	    cache = new PoolCache<CachedSaxParser>(poolSize)
	    {
		@Override
		public CachedSaxParser factory()
		{
		    return saxFactory();
		}
	    };
	}
	else
	{
	    cache = new ThreadLocalCache<CachedSaxParser>()
	    {
		@Override
		public CachedSaxParser factory()
		{
		    return saxFactory();
		}
	    };
	}
    }

    /** Holds reusable components necessary for SAX parsing */
    public static class CachedSaxParser
    {
	private SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

	/**
	 * Set by the first instance built, so the implementation report is logged only on first
	 * construction.
	 */
	static boolean           once             = false;

	private CachedSaxParser() throws ParserConfigurationException, TransformerConfigurationException
	{

	    if (!once)
	    {
		outputJaxpImplementationInfo();
		once = true;
	    }

	    try
	    {
		setValidationStatus(false);
		// external entities processing is by default enabled
		setSupportExternalEntities(false);

		saxParserFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
	    }
	    catch (SAXException e)
	    {
		// SAX feature errors are rethrown as TransformerConfigurationException, which saxFactory
		// in turn wraps in an Error.
		throw new TransformerConfigurationException(e);
	    }
	}

	public SAXParser getParser() throws SAXException
	{
	    try
	    {
		// A new parser is built on every call; only the configured factory is reused between
		// parses.
		return saxParserFactory.newSAXParser();
	    }
	    catch (ParserConfigurationException pce)
	    {
		throw new SAXException(pce);
	    }
	}

	private void setSupportExternalEntities(final boolean enable) throws SAXNotRecognizedException,
	    SAXNotSupportedException, ParserConfigurationException
	{
	    // Feature changes lock the factory so they do not interleave with other use of it.
	    synchronized (saxParserFactory)
	    {
		// Enable/disable GE (External Entities: General Entities)
		saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", enable);
		// Enable/disable PE (External Entities: Parameter Entities)
		saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", enable);

	    }
	}

	private void setValidationStatus(final boolean newValidationStatus) throws ParserConfigurationException,
	    SAXException
	{
	    synchronized (saxParserFactory)
	    {
		saxParserFactory.setFeature("http://xml.org/sax/features/validation", newValidationStatus);
		saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
		    newValidationStatus);
		saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar",
		    newValidationStatus);
		// Namespace processing is turned on whatever validation status is passed in.
		saxParserFactory.setFeature("http://xml.org/sax/features/namespaces", true);
	    }
	}

    }

    private static void outputJaxpImplementationInfo()
    {
	// Each factory is instantiated only to report its implementation class and where it was loaded
	// from.
	logger.info(getJaxpImplementationInfo("DocumentBuilderFactory", DocumentBuilderFactory.newInstance().getClass()));
	logger.info(getJaxpImplementationInfo("XPathFactory", XPathFactory.newInstance().getClass()));
	logger.info(getJaxpImplementationInfo("TransformerFactory", TransformerFactory.newInstance().getClass()));
	logger.info(getJaxpImplementationInfo("SAXParserFactory", SAXParserFactory.newInstance().getClass()));
    }

    private static String getJaxpImplementationInfo(final String componentName, final Class<?> componentClass)
    {
	CodeSource source = componentClass.getProtectionDomain().getCodeSource();
	// A null CodeSource, as for classes from the Java runtime, is reported as Java Runtime.
	return MessageFormat.format("{0} implementation: {1} loaded from: {2}", componentName, componentClass.getName(),
	    source == null ? "Java Runtime" : source.getLocation());
    }

    private static CachedSaxParser saxFactory()
    {
	try
	{
	    return new CachedSaxParser();
	}
	catch (Exception e)
	{
	    // Creation failures become an unchecked Error, so the cache factory methods need no
	    // checked exceptions.
	    throw new java.lang.Error(e);
	}
    }

    public static void parseStream(final InputStream is, final DefaultHandler handler) throws IOException, SAXException
    {
	parseStream(is, null, handler);
    }

    /**
     * Parses the stream into the handler using a parser taken from the cache
     * 
     * @param is the stream to parse
     * @param encoding the encoding of the stream, or null
     * @param handler the handler receiving the SAX events
     * @throws IOException
     * @throws SAXException
     */
    public static void parseStream(final InputStream is, final String encoding, final DefaultHandler handler)
	throws IOException, SAXException
    {
	CachedSaxParser saxParser = cache.hold();
	try
	{
	    InputSource source = new InputSource(is);
	    // Without an encoding the parser detects it from the stream itself.
	    if (encoding != null)
	    {
		source.setEncoding(encoding);
	    }
	    saxParser.getParser().parse(source, handler);
	}
	finally
	{
	    // The parser goes back to the cache even when parsing throws; hold runs before the try, so
	    // a failed hold leaves nothing to release.
	    cache.release(saxParser);
	}
    }

}
