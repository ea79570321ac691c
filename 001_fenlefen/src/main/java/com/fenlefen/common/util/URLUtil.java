package com.fenlefen.common.util;

import java.util.HashMap;

/** This class assists in the handling of URL's
 */
public class URLUtil
{
	private static int DEFAULT_PORT = 80;
	
	/**
	 * Keys are upper case, and lookups upper-case the protocol first, so "https" and "HTTPS" both
	 * give 443.
	 */
	private static HashMap<String, Integer> defaultPorts = new HashMap<String, Integer>(2);

	static {
	defaultPorts.put("HTTP",  80);
	defaultPorts.put("HTTPS", 443);
	}
		
	/**
	 * Get the default port for the given protocol
	 * If the port type is not known then return 80 (assume that it is HTTP)
	 * The URL protocol, presumably obtained by a call to getProtocol() on
	 * java.net.URL
	 */
	public static int getDefaultPort( String protocol )
	{
		if (protocol==null)
			return( DEFAULT_PORT );

		// Unknown protocols, for example "ftp", fall back to port 80.
		protocol = protocol.toUpperCase();
		Integer port = 	(Integer) defaultPorts.get( protocol );
		
		if (port==null)
			return( DEFAULT_PORT );
			
		return( port.intValue() );
	}
	
	/**
	 *  Get the default port when you don't know the protocol. 
	 */
	public static int getDefaultPort(  )
	{
		return( DEFAULT_PORT );
	}
	
}
