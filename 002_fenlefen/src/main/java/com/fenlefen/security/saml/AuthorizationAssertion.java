/*
 * Builds an authorization decision. The action list is placed in the data map when the assertion
 * is built, so actions added later are still seen by the formatter. The other values replace
 * earlier ones.
 */
package com.fenlefen.security.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.saml.SamlFormatterBase;

import java.util.ArrayList;

import org.w3c.dom.Element;

/** An assertion with an authorization decision statement. */
public class AuthorizationAssertion extends Assertion
{
	private final ArrayList<String> actions = new ArrayList<String>();

	AuthorizationAssertion(SamlFormatterBase formatter) throws FenlefenException
	{
		super(formatter);
		data.put(AUTHZ_ACTION, actions);
	}

	public void setResourceURI(String resource)
	{
		data.put(AUTHZ_RESOURCE, resource);
	}

	/**
	 * Appends to the list held in the data map. Duplicates are kept.
	 */
	public void addAction(String action)
	{
		actions.add(action);
	}

	public void setActionNamespace(String namespace)
	{
		data.put(AUTHZ_ACTION_NAMESPACE, namespace);
	}

	/** @param decision Permit, Deny or Indeterminate */
	public void setDecision(String decision)
	{
		data.put(AUTHZ_DECISION, decision);
	}

	public Element getAssertion()
	{
		return formatter.getAuthzAssertion(data);
	}

	public int getAssertionType()
	{
		// The value 2 stands for an authorization decision, as listed in
		// Assertion.getAssertionType.
		return 2;
	}
}
