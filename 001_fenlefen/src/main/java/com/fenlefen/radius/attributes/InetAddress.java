/*
 * Attribute type that encodes a host name or address literal into a java.net.InetAddress through
 * getByName, returning null when resolution fails.
 */
package com.fenlefen.radius.attributes;

import com.fenlefen.radius.AttributeType;

import java.net.UnknownHostException;

public class InetAddress extends AttributeType
{
	public InetAddress( int code,String name )
	{
		super( code,name );
	}

	@Override
	public Object encode(String s) 
	{
		try
		{
			return java.net.InetAddress.getByName( s );
		}
		catch (UnknownHostException uhe) 
		{
			return null;
		}
	}
}
