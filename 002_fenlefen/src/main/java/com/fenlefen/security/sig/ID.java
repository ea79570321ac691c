package com.fenlefen.security.sig;

/** An attribute that holds the ids that signature references (#id) point at. */
public class ID
{
	/**
	 * A null namespace matches an attribute without one in the DOM namespace-aware calls.
	 */
	final String namespace;
	final String localName;

	/** @param namespace the attribute's namespace, null for none */
	public ID(String namespace, String localName)
	{
		this.namespace = namespace;
		this.localName = localName;
	}
}
