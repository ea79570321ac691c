/*
 * Answers a SAMLP authorization decision query. The request step keeps the queried resource and
 * actions, and the response step builds a single authorization assertion that echoes them back
 * with a decision. The inherited invalidResourceFlag replaces the resource with a fixed string,
 * and invalidDecisionFlag turns Permit into Deny.
 */
package com.fenlefen.common.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.security.saml.AuthorizationAssertion;
import com.fenlefen.security.saml.SamlFactory;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SamlpAuthzDecisionQueryProcessor extends SamlpQueryProcessor {
	private String resourceFromRequest;
	private String[] actionsFromRequest;
	
	public void processRequestSpecific(Element authzDecisionQuery, SamlInterpreterBase interpreter) throws FenlefenException {
		resourceFromRequest = interpreter.getSamlpAuthzDecisionQueryResource(authzDecisionQuery);
		actionsFromRequest = interpreter.getSamlActions(authzDecisionQuery);
		if (Trace.isDebugEnabled()) {
			Trace.debug("SamlpAuthzDecisionQueryProcessor.processRequestSpecific: resource=" + resourceFromRequest);
			for (int i = 0; i < actionsFromRequest.length; i++) {
				Trace.debug("SamlpAuthzDecisionQueryProcessor.processRequestSpecific: action=" + actionsFromRequest[i]);
			}
		}
	}
	
	protected ArrayList createResponseAssertionSpecific(Document dom) throws FenlefenException {
		ArrayList assertions = new ArrayList();
		AuthorizationAssertion assertion = 
			(AuthorizationAssertion)SamlFactory.createAssertion(samlVersion, 2, dom);
		// When invalidResourceFlag is set through setConfigOptions, the echoed resource no longer
		// matches the one in the query.
		if (this.invalidResourceFlag) {
			assertion.setResourceURI("INVALID_RESOURCE");
		} else {
			assertion.setResourceURI(this.resourceFromRequest);
		}
		for (int i = 0; i < actionsFromRequest.length; i++) {
			assertion.addAction(actionsFromRequest[i]);
		}
		// Every action is tagged with the SAML 1.0 rwedc action namespace, whatever samlVersion
		// is.
		assertion.setActionNamespace("urn:oasis:names:tc:SAML:1.0:action:rwedc");
		// No policy is evaluated here: the decision depends only on the flag.
		if (this.invalidDecisionFlag) {
			assertion.setDecision("Deny");
		} else {
			assertion.setDecision("Permit");
		}
		assertions.add(assertion);
		return assertions;
	}

}
