/*
 * Merges any number of ResourceBundles into one flat table of strings. addBundle copies every key
 * and stores its value's toString(), so a later bundle overwrites a key that an earlier one
 * supplied. Lookups read only that table, and a missing key is logged and then reported as
 * MissingResourceException.
 */
package com.fenlefen.common;

import com.fenlefen.trace.Trace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CompositeResourceBundle extends ResourceBundle
{
	private Hashtable<String, String> lookup = new Hashtable<String, String>();
	
	public CompositeResourceBundle()
	{
		super();
	}
	public CompositeResourceBundle(ResourceBundle resourceBundle)
	{
		super();
		// A null bundle is ignored, so this gives an empty composite.
		addBundle(resourceBundle);
	}
	
	public Enumeration<String> getKeys()
	{
		return lookup.keys();
	}

	protected Object handleGetObject(String key) 
	{
		// The table holds no null values, so null here means the key was never added.
		Object obj = (Object) lookup.get(key);
		if(obj == null) {
			Trace.debug("Can't find resource from: " + getClass().getName() + " key: " + key);
			throw new MissingResourceException("Can't find resource " + key, getClass().getName(), key);
		}
		return obj;
	}
	
	public void addBundle(ResourceBundle bundle)
	{
		if (bundle == null)
			return;
		Enumeration e = bundle.getKeys();	
		while(e.hasMoreElements()) 
		{
			String key = (String) e.nextElement();
			Object value = bundle.getObject(key);
			// Values are flattened to strings, so a non-string object loses its type here.
			lookup.put(key,value.toString());
		}
	}
}
