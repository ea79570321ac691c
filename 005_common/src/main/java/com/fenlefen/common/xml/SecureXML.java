package com.fenlefen.common.xml;

import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Various helper methods to make sure we configure XML safely.
 */
public class SecureXML {
	
	/**
	 * Create a DocumentBuilderFactory secured against external entities and DTDs.
	 */
    public static DocumentBuilderFactory createDocumentBuilderFactory() throws ParserConfigurationException {
    	/**
    	 * By default the DocumentBuilderFactory is not namespace aware and is not validating.
    	 */
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	// secure throws IllegalArgumentException, not ParserConfigurationException, when the
    	// factory cannot be locked down.
    	secure(dbf);
        return dbf;
    }
    public static DocumentBuilderFactory createDocumentBuilderFactory(String impl) throws ParserConfigurationException {
    	/**
    	 * By default the DocumentBuilderFactory is not namespace aware and is not validating.
    	 */
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(impl,DocumentBuilderFactory.class.getClassLoader());
    	secure(dbf);
        return dbf;
    }
	
	private static void secure(DocumentBuilderFactory dbf) {
    	logger.debug("==== new DocumentBuilderFactory start === ");
    	logger.debug("The current context is: " + Arrays.toString(Thread.currentThread().getStackTrace())); // Useful for helping to work out where this is being called from.
    	logger.debug("Will attempt to secure this as defined here: ");
    	logger.debug("[A] https://www.owasp.org/index.php/XML_External_Entity_(XXE)_Prevention_Cheat_Sheet#JAXP_DocumentBuilderFactory.2C_SAXParserFactory_and_DOM4J");        
    	logger.debug("Securing DocumentBuilderFactory of type: "+dbf);
    	String type = dbf.getClass().getName();
    	// Exact class-name match; a subclass or any other implementation goes through secureOther.
    	if (type.equals("com.fenlefen.jaxprovider.libxml.DocumentBuilderFactoryImpl")) {
    		secureAxway(dbf);
    	} else {
    		secureOther(dbf);
    	}
    	logger.debug("==== new DocumentBuilderFactory end === ");
	}
	/**
	 * Special code for Axway's java/c++/xmlsec2 parser
	 */
    private static void secureAxway(DocumentBuilderFactory dbf) {
    	logger.debug("This is the Axway XML java/c++/xmlsec2 parser.");
    	logger.debug("You can configure libxml.xml for stronger security. Please contact Axway support for details.");
    	// Each try helper returns 1 when the setting is accepted and 0 when it throws, so a score
    	// counts accepted settings.
    	int score = tryCommon(dbf);
    	// The Axway parser is expected to reject all of the common
    	// feature settings; if any of them is accepted its behaviour
    	// has changed.
    	if(score > 0) {
    		throw new IllegalArgumentException("Programmer error: Unexpected behaviour for Axway XML parser DocumentBuilderFactory. Has this been changed recently. If so then this code should be updated to secure the parser correctly.");
    	}
    	score += trySetXIncludeAware(dbf,false);
    	score += trySetExpandEntityReferences(dbf,false);
    	// Two means the XInclude and entity-expansion setters were both accepted, after all four
    	// common features were rejected.
    	if(score != 2) {
    		throw new IllegalArgumentException("Programmer error: Unexpected behaviour for Axway XML parser DocumentBuilderFactory. Has this been changed recently. If so then this code should be updated to secure the parser correctly.");    		
    	}
	}
    /**
     * Defence in depth: Default code to make the DocumentBuilderFactory
     * secure. As it turns out each of the different parsers can
     * be quite different so this default code may not be enough.
     */
    private static void secureOther(DocumentBuilderFactory dbf) {
    	logger.debug("This is NOT the Axway XML java/c++/xmlsec2 parser.");
    	logger.debug("We currently have several potential parsers to deal with ...");
    	logger.debug("Brute force disable all options.");
    	logger.debug("If this fails for a certain parser then a method to secure that parser must be added to this class.");
    	int score = tryCommon(dbf);
    	score += trySetXIncludeAware(dbf,false);
    	score += trySetExpandEntityReferences(dbf,false);
    	// Six is every setting: four features from tryCommon plus XInclude and entity expansion.
    	// Any rejection throws, so a returned factory has all six applied.
    	if(score != 6) {
    		throw new IllegalArgumentException("Could not secure parser of type: "+dbf.getClass().getName()+". Retry with debug on for further information.");
    	}
	}
	
	/**
     * Applies settings common to most XML parsers
	 */
	private static int tryCommon(DocumentBuilderFactory dbf) {
		int score=0;
    	// Plain assignment works as score starts at 0; the total ranges from 0 to 4.
    	score = tryFeature(dbf,"http://apache.org/xml/features/disallow-doctype-decl",true);
    	score +=tryFeature(dbf,"http://xml.org/sax/features/external-general-entities",false);
    	score +=tryFeature(dbf,"http://xml.org/sax/features/external-parameter-entities",false);
    	score +=tryFeature(dbf,"http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
    	return score;
	}
	private static int tryFeature(DocumentBuilderFactory dbf,String feature,boolean b) {
    	try {
            dbf.setFeature(feature, b);
            logger.debug("Set "+feature+" to: "+b);
            return 1;
    	} catch (Exception e) {
		logger.debug("Failed to set: "+feature+" to: "+b);
    	}
    	return 0;
	}
	private static int trySetXIncludeAware(DocumentBuilderFactory dbf, boolean b) {
        try {
            dbf.setXIncludeAware(b);
            logger.debug("Set XIncludeAware to: "+b);
            return 1;
    	} catch (Exception e) {
    			logger.debug("Failed to set XIncludeAware to: "+b);
    	}
    	return 0;
	}
	private static int trySetExpandEntityReferences(DocumentBuilderFactory dbf, boolean b) {
        try {
            dbf.setExpandEntityReferences(b);
            logger.debug("Set ExpandEntityReferences to: "+b);
            return 1;
    	} catch (Exception e) {
    			logger.debug("Failed to set ExpandEntityReferences to: "+b);
    	}
    	return 0;	
	}
    
    final static Logger  logger = LoggerFactory.getLogger(SecureXML.class);
}
