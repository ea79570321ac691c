/*
 * Reads an XML configuration file and extracts settings from it: the entity store url with its
 * Property name/value pairs, and the SystemSettings secret used to build a PasswordCipher.
 * loadFile reads a file from the conf directory under VINSTDIR. getConfigDoc is the shared parsing
 * step. It returns null when the file is missing or parsing fails, and each caller turns that into
 * a null result or an exception.
 */
package com.fenlefen.common.util;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.xml.SecureXML;
import com.fenlefen.system.Util;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VSConfigUtil
{
	public static final String VORDELSECURE_CONF_FILE = "vordelsecure.xml";
	/**
	 *  Get the details of the entity store configuration from the given configuration file
	 *  */
	public static String getConnectionDetails(File fileName, Properties props)
	{
		// Cleared before anything else, so a null return still leaves props empty rather than
		// holding stale entries.
		props.clear();

		Element element = getEntityStoreElement(fileName);
		if( element == null ) return null;

		String url = XMLUtil.getAttributeValue( element, "url" );

		if ( url != null && url.length() > 0 )
		{
			// Only the url is environment-expanded; Property values are copied as written.
			url = Util.envExpand(url);

			NodeList children = element.getElementsByTagName( "Property" );
			int childrenLen   = children.getLength();
			// getElementsByTagName matches Property elements at any depth below EntityStore. When
			// a name repeats, the later value overwrites the earlier one.
			for ( int i = 0; i < childrenLen; ++i )
			{
				Element  property = (Element) children.item(i);
				String name  = property.getAttribute("name");
				String value = property.getAttribute("value");
				props.setProperty( name, value );
			}

			return url;
		}
		else
		{
			Trace.error( "No url found in the EntityStore element" );
			return null;
		}
	}

	/**
	 *  Get the EntityStore element from the given configuration file
	 *  */
	public static Element getEntityStoreElement(File fileName)
	{
		Document doc = getConfigDoc(fileName);
		if( doc == null )
		{
			return null;
		}

		NodeList nodes       = doc.getElementsByTagName( "EntityStore" );
		if( nodes == null || nodes.getLength() <= 0 )
		{
			Trace.error( "No EntityStore element found" );
			return null;
		}
		else
		{
			// Only the first EntityStore element in document order is used.
			Element element = (Element) nodes.item(0);
			if ( element != null )
			{
				return element;
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 *  Get the config document
	 *  */
	public static Document getConfigDoc(File file)
	{
		Document doc = null;

		try
		{
			Trace.debug("Looking at file " + file );
			if(!file.exists())
			{
				// A missing file returns null without logging an error, whereas a parse failure is
				// logged and also yields null.
				return null;
			}
			
			// The document builder factory comes from SecureXML rather than from
			// DocumentBuilderFactory.newInstance.
			DocumentBuilderFactory docBuilderFactory = SecureXML.createDocumentBuilderFactory();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();	
			doc = docBuilder.parse(file);
		}
		catch( Exception Ex )
		{
			Trace.error( "Cannot get Entity Store details. ", Ex );
		}
		
		return doc;
	}

	/**
	 *  Create and initialise the PasswordCipher to be used.
	 *  */
	public static PasswordCipher initialisePasswordCipher( File fileName )
		throws FenlefenException, GeneralSecurityException
	{
		Document doc = getConfigDoc(fileName);
		if ( doc == null )
		{
			throw new FenlefenException("Cannot read configuration file " + fileName);
		}
		
		String secret = "";

		NodeList nodes         = doc.getElementsByTagName( "SystemSettings" );
		if( nodes != null && nodes.getLength() > 0 )
		{
			Element element = (Element) nodes.item(0);
			secret = element.getAttribute( "secret" );
									
			if ( secret == null )
			{
				throw new FenlefenException("No secret found in the SystemSettings element");
			}
			
			// The literal value "(prompt)", in any letter case, is refused because a cipher must
			// be built from a real value here.
			if ( secret.equalsIgnoreCase("(prompt)" ) )
			{
				throw new FenlefenException("secret in SystemSettings must not be (prompt)");
			}

			return new PasswordCipher( secret.toCharArray() );
		}
		else
		{
			throw new FenlefenException("No SystemSettings element found");
		}
	}

	/**	 
	 * Load the file from the conf directory under VINSTDIR. 
	 * */
	public static byte[] loadFile(String fileName) throws Exception
	{
		StringBuffer buf = new StringBuffer();
		fileName = Util.envExpand(fileName);

		// VINSTDIR comes from a system property or else the environment
		String vordelsecureHome = System.getProperty("VINSTDIR");
		// The VINSTDIR system property takes precedence over the environment variable of the same
		// name.
		if ( vordelsecureHome == null )
		{
			vordelsecureHome = System.getenv("VINSTDIR");
			if ( vordelsecureHome == null )
			{
				String errorMsg = "VINSTDIREnvironment Variable is not set.";
				Trace.fatal(errorMsg, new Exception( errorMsg ));
			}
		}

		Trace.info( "VINSTDIR is: " + vordelsecureHome);
		// The path is VINSTDIR, then conf, then the expanded fileName, joined with the platform
		// separator; e.g. home /opt/x and fileName a.xml give /opt/x/conf/a.xml on a Unix system.
		buf.append(vordelsecureHome);
		buf.append(File.separatorChar);
		buf.append("conf");
		buf.append(File.separatorChar);
		buf.append(fileName);

		File file = new File( buf.toString() );
		// A missing file is logged and returns null, while read failures inside FileUtil.loadFile
		// propagate as exceptions.
		if ( !file.exists() )
		{
			Trace.error("The file " + file + "does not exist" );
			return null;
		}

		return FileUtil.loadFile( file );
	}

}
