/*
 * Answers a SAMLP authentication query by keeping the authentication contexts read from the query.
 * Later it builds one authentication assertion per context, using that context as the assertion's
 * method.
 */
package com.fenlefen.common.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.security.saml.AuthenticationAssertion;
import com.fenlefen.security.saml.SamlFactory;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SamlpAuthnQueryProcessor extends SamlpQueryProcessor {
	private String[] authnContextsFromRequest;
	
	public void processRequestSpecific(Element authnQuery, SamlInterpreterBase interpreter) throws FenlefenException {
		authnContextsFromRequest = interpreter.getSamlpAuthnContexts(authnQuery);
	}
	
	protected ArrayList createResponseAssertionSpecific(Document dom) throws FenlefenException {
		ArrayList assertions = new ArrayList();
		// Two contexts in the request give two assertions, and an empty array gives none.
		// processRequestSpecific must run first, or the array is still null here.
		for (int i = 0; i < authnContextsFromRequest.length; i++) {
			AuthenticationAssertion assertion = 
				(AuthenticationAssertion)SamlFactory.createAssertion(samlVersion, 1, dom);
			assertion.setAuthenticationMethod(authnContextsFromRequest[i]);
			assertions.add(assertion);
		}
		return assertions;
	}
}
