/*
 * Attribute type that stores text as bytes in the platform default charset; toString decodes them
 * back with the same charset.
 */
package com.fenlefen.radius.attributes;

import com.fenlefen.radius.AttributeType;

public class Str extends AttributeType
{
	public Str( int code,String name )
	{
		super( code,name );
	}
	
	@Override
	public Object encode( String s )
	{
		return s.getBytes();
	}

	@Override
	public String toString( Object o )
	{
		return new String( (byte [] )o );
	}
}
