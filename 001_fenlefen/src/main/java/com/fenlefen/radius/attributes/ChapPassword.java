/*
 * Attribute type that passes its code and name to AttributeType and overrides nothing.
 */
package com.fenlefen.radius.attributes;

import com.fenlefen.radius.AttributeType;

public class ChapPassword extends AttributeType
{
	public ChapPassword( int code,String name )
	{
		super( code,name );
	}
}
