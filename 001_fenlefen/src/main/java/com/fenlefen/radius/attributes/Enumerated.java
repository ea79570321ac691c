/*
 * Attribute type for named constants: add() fills two maps, encode turns a name into its value,
 * and toString turns a value back into its name.
 */
package com.fenlefen.radius.attributes;

import com.fenlefen.radius.AttributeType;

import java.util.HashMap;
import java.util.Map;

public class Enumerated extends AttributeType
{
	public Enumerated( int code,String name )
	{
		super( code,name );
	}
	
	private final Map<String,Integer> nameToValue = new HashMap<String,Integer>();
	private final Map<Integer,String> valueToName = new HashMap<Integer,String>();
	
	/**
	 * Adding an existing name or value again replaces that entry; returns this so calls can chain,
	 * and unknown keys look up as null.
	 */
	public Enumerated  add(int value, String name) 
	{
		valueToName.put(value,name);
		nameToValue.put(name,value);
		return this;
	}
	
	@Override
	public Object encode( String s ) 
	{
		return nameToValue.get(s);
	}

	@Override
	public String toString( Object value )
	{
		return valueToName.get(value);
	}
}
