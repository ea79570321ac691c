/*
 * Adds an authentication statement: AUTHN_INSTANT is set at construction, and the method is set
 * later.
 */
package com.fenlefen.security.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.saml.SamlFormatterBase;
import com.fenlefen.common.util.DateUtility;

import org.w3c.dom.Element;

/** An assertion with an authentication statement. */
public class AuthenticationAssertion extends Assertion
{
	AuthenticationAssertion(SamlFormatterBase formatter) throws FenlefenException
	{
		super(formatter);
		// Set with the same argument 0 as ASSERTION_TIME.
		data.put(AUTHN_INSTANT, DateUtility.getZuluString(0));
	}

	public void setAuthenticationMethod(String method)
	{
		data.put(AUTHN_METHOD, method);
	}

	public Element getAssertion()
	{
		return formatter.getAuthnAssertion(data);
	}

	public int getAssertionType()
	{
		return 1;
	}
}
