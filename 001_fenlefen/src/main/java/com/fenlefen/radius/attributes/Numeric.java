/*
 * Attribute type that encodes its text as an Integer through Integer.parseInt, which throws
 * NumberFormatException on non-numeric input.
 */
package com.fenlefen.radius.attributes;

import com.fenlefen.radius.AttributeType;

public class Numeric extends AttributeType
{
	public Numeric( int code,String name )
	{
		super( code,name );
	}

	@Override
	public Object encode( String s )
	{
		return Integer.parseInt( s );
	}
}
