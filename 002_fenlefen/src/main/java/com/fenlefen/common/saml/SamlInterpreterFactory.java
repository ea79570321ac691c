/*
 * Picks the SAML interpreter that matches the version of a DOM element. Each create method finds
 * the first assertion, request or response under the given element and reads its version through
 * SamlInterpreterBase. It then passes that integer to the private getInterpreter, which builds a
 * SamlInterpreter_1_0 for 10 or 11, a SamlInterpreter_2_0 for 20, and null for anything else.
 * Lookups by namespace string go through getSamlVersion first. No state is kept, and every call
 * builds a new interpreter.
 */
package com.fenlefen.common.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.xml.XPath;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SamlInterpreterFactory {
	
	//create a SAML assertion interpreter for the first assertion in the WS-Security block
	public static SamlInterpreterBase createSamlAssertionInterpreter(Element wsBlock) throws FenlefenException {
        // The SAML 1.0 namespace is searched first, so when a block holds assertions in both
        // namespaces the 1.0 one wins. The search covers all descendants in document order, and
        // only the first hit, item(0), decides the version.
        NodeList assertions = wsBlock.getElementsByTagNameNS("urn:oasis:names:tc:SAML:1.0:assertion", "Assertion"); 
        if(assertions.getLength() <= 0) {
            assertions = wsBlock.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
        }
        if(assertions.getLength() <= 0) {
            String errmsg = "SAML: No SAML assertion found inside the WS-Security block";
            throw new FenlefenException(errmsg);
        }
        
        int samlVersion = SamlInterpreterBase.getAssertionVersion((Element)assertions.item(0));
        return getInterpreter(samlVersion);
	}
	
	/**
	 * Reads the version straight from the given assertion element without any search, and returns
	 * null when that version is not 10, 11 or 20.
	 */
	public static SamlInterpreterBase createInterpreterFromAssertion(Element assertion) throws FenlefenException {
	    int samlVersion = SamlInterpreterBase.getAssertionVersion(assertion);
	    return getInterpreter(samlVersion);
	}
	
	//create a SAMLP request interpreter
	public static SamlInterpreterBase createSamlpRequestInterpreter(Element response) throws FenlefenException {
        
	    // Tries the SAML 1.0 Request wrapper first, then the three SAML 2.0 query kinds in the
	    // order AuthzDecisionQuery, AttributeQuery, AuthnQuery. The first non-empty list is kept,
	    // so a mix of kinds resolves by this order, and only its first element is checked for
	    // version.
	    NodeList requests = response.getElementsByTagNameNS("urn:oasis:names:tc:SAML:1.0:protocol", "Request");
        if(requests.getLength() <= 0) {
            requests = response.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "AuthzDecisionQuery");
        }
        if(requests.getLength() <= 0) {
            requests = response.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "AttributeQuery");
        }
        if(requests.getLength() <= 0) {
            requests = response.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "AuthnQuery");
        }
        if(requests.getLength() <= 0) {
            String errmsg = "SAML: No SAML request found";
            throw new FenlefenException(errmsg);
        }
        
        int samlVersion = SamlInterpreterBase.getSamlpVersion((Element)requests.item(0));
        
        int retVersion = samlVersion;
        return getInterpreter(retVersion);
	}
	
	//create a SAMLP response interpreter
	public static SamlInterpreterBase createSamlpResponseInterpreter(Element response) throws FenlefenException {
        NodeList responses = response.getElementsByTagNameNS("urn:oasis:names:tc:SAML:1.0:protocol", "Response");
        if(responses.getLength() <= 0) {
            responses = response.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "Response");
        }
        if(responses.getLength() <= 0) {
            String errmsg = "SAML: No SAML response found";
            throw new FenlefenException(errmsg);
        }
        
        int samlVersion = SamlInterpreterBase.getSamlpVersion((Element)responses.item(0));
        return getInterpreter(samlVersion);
	}
	
	
	// returns null for an unsupported SAML version
	private static SamlInterpreterBase getInterpreter(int samlVersion) {
        // Versions 10 and 11 share the 1.0 interpreter and the 1.0 namespaces, while the version
        // number itself is passed through unchanged.
        SamlInterpreterBase interpreter = null;
        switch(samlVersion) {
        case 10:
        case 11:
            interpreter = new SamlInterpreter_1_0("urn:oasis:names:tc:SAML:1.0:assertion", "urn:oasis:names:tc:SAML:1.0:protocol", samlVersion); 
            break;
        case 20:
            interpreter = new SamlInterpreter_2_0("urn:oasis:names:tc:SAML:2.0:assertion", "urn:oasis:names:tc:SAML:2.0:protocol", samlVersion);
            break;
        default:
            break;
        }
        return interpreter;	    
	}
	
	
	//create a SAML interpreter by name space
	public static SamlInterpreterBase getInterpreter(String namespace) {
	    // Never returns null, because getSamlVersion yields only 11 or 20; a null namespace throws
	    // NullPointerException at equals.
	    int samlVersion = getSamlVersion(namespace);
	    return getInterpreter(samlVersion);	    
	}
	
	public static XPath getXPathToFindAssertionById(String assertionId, int samlVersion) {
	    // samlVersion should be 10, 11 or 20, the only values for which getInterpreter builds an
	    // interpreter.
	    SamlInterpreterBase interpreter = getInterpreter(samlVersion);
	    return interpreter.getXPathToFindAssertionById(assertionId);
	}
	
    /*
    * return the collection of namespaces supported by all SAML interpreters
    */
    public static Collection<String> getSamlNamespaces() {
        // A new list is built on each call, so callers may change it. Its order is 1.0 assertion,
        // 1.0 protocol, 2.0 assertion, 2.0 protocol.
        Collection<String> samlNamespaces = new ArrayList<String>();
        
        samlNamespaces.add("urn:oasis:names:tc:SAML:1.0:assertion"); 
        samlNamespaces.add("urn:oasis:names:tc:SAML:1.0:protocol"); 
        samlNamespaces.add("urn:oasis:names:tc:SAML:2.0:assertion");
        samlNamespaces.add("urn:oasis:names:tc:SAML:2.0:protocol");
        
        return samlNamespaces;
    }

    /*
    * return the SAML version of the specified SAML name space
    * For an unrecognised name space, return SAML 1.1 version as default
    */
    public static int getSamlVersion(String namespace) {
        if( namespace.equals("urn:oasis:names:tc:SAML:1.0:assertion") || 
                namespace.equals("urn:oasis:names:tc:SAML:1.0:protocol")) {
            return 11;
        }
        
        if( namespace.equals("urn:oasis:names:tc:SAML:2.0:assertion") || 
                namespace.equals("urn:oasis:names:tc:SAML:2.0:protocol")) {
            return 20;
        }
        // Fallback example: "urn:oasis:names:tc:SAML:2.0:metadata" matches neither pair above and
        // so yields 11.
        return 11;
    }	
		
}
