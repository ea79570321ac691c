/*
 * Finds a SAML assertion inside the WS-Security header block addressed to a given actor in a SOAP
 * message. extractTokenDetails locates the block and creates an interpreter from it. It then lists
 * the assertions in the block and picks one by the assertion type held in the base class. The
 * block info, the assertion and its position are written into the token passed in, and the
 * interpreter is returned.
 */
package com.fenlefen.common.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.util.VersionHandler;
import com.fenlefen.common.util.WSBlockInfo;
import com.fenlefen.trace.Trace;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Extract the SAML assertion in the WS-Security header block
 * given a SOAP message.
 */
public class WsSamlExtractor extends SamlExtractorBase {
    private String actor;
    
    public WsSamlExtractor(String actor, long driftTime, int assertionType) {
    	super(driftTime, assertionType);
        this.actor = actor;
    }

    protected SamlInterpreterBase extractTokenDetails(Document dom, String resource, ExtractedSamlToken extractedToken) throws FenlefenException {
    	SamlInterpreterBase interpreter = null;
        if(Trace.isDebugEnabled()) {
        	Trace.debug("WsSamlExtractor.extractTokenDetails: Extract SAML token from "
        			+ "WS-Security block, actor=" + actor);
        }
        WSBlockInfo wsInfo = null;
        VersionHandler handler = new VersionHandler();
        wsInfo = handler.getWSBlockInfo(dom, actor);
        Element wsBlock = wsInfo.getWSBlock();
		interpreter = SamlInterpreterFactory.createSamlAssertionInterpreter(wsBlock);
		NodeList assertions = interpreter.getAllSamlAssertionsInWSBlock(wsBlock);
		// Type codes follow the query factory's: 1 authentication, 2 authorization, 3 attribute.
		// Any other code leaves the position at -1, and NodeList.item(-1) gives null.
		int position = -1;
		switch(assertionType) {
		case 1:
			position = interpreter.getAuthNAssertionPosition(assertions);
			break;
		case 2:
			// For authorization, a given resource narrows the choice to the assertion about that
			// resource; without one, the interpreter's default choice is used.
			if (resource != null) {
				if(Trace.isDebugEnabled()) {
		        	Trace.debug("WsSamlExtractor.extractTokenDetails: Extract via resource " + resource);
		        }
				position = interpreter.getAuthZAssertionPositionByResource(assertions, resource);
				
			} else {
				position = interpreter.getAuthZAssertionPosition(assertions);
			}
			break;
		case 3:
			position = interpreter.getAttributeAssertionPosition(assertions);
			break;
		}
		Element assertion = (Element)assertions.item(position);
		// The token is filled in place rather than returned.
		extractedToken.wsBlockInfo = wsInfo;
		extractedToken.assertion = assertion;
		extractedToken.position = position;
		return interpreter;
    }
}
