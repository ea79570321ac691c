/*
 * Collects attributes as three parallel lists put into the data map when the assertion is built.
 * The formatter therefore sees attributes added at any later time, and index i of each list
 * belongs to the same attribute.
 */
package com.fenlefen.security.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.saml.SamlFormatterBase;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;

/** An assertion with an attribute statement. */
public class AttributeAssertion extends Assertion
{
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<String> namespaces = new ArrayList<String>();
	private final ArrayList<Collection> values = new ArrayList<Collection>();

	AttributeAssertion(SamlFormatterBase formatter) throws FenlefenException
	{
		super(formatter);
		data.put(ATTRIBUTE_NAME, names);
		data.put(ATTRIBUTE_NAMESPACE, namespaces);
		data.put(ATTRIBUTE_VALUE, values);
	}

	/**
	 * Appends one entry to each list so the indexes stay aligned. Repeated names are kept, not
	 * merged.
	 */
	public void addAttribute(String name, String namespace, Collection attributeValues)
	{
		names.add(name);
		namespaces.add(namespace);
		values.add(attributeValues);
	}

	public Element getAssertion()
	{
		return formatter.getAttribAssertion(data);
	}

	public int getAssertionType()
	{
		return 3;
	}
}
