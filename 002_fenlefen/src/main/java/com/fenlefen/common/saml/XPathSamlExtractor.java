/*
 * Finds a SAML assertion at the first node an XPath selects in a document. If that node is a
 * SecurityTokenReference, the reference is resolved to the assertion it points at; otherwise the
 * node itself is taken as the assertion. An interpreter is created from the assertion and
 * returned, and the assertion is stored in the token passed in.
 */
package com.fenlefen.common.saml;

import com.fenlefen.common.DefaultNamespace;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.xml.XPathExecutor;
import com.fenlefen.security.finder.StrTokenFinder;
import com.fenlefen.security.finder.TokenSource;
import com.fenlefen.trace.Trace;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Extract a SAML assertion given an XPath to provide the location
 * of the assertion.
 */
public class XPathSamlExtractor extends SamlExtractorBase {

    private XPathExecutor xpathExecutor;

    public XPathSamlExtractor(XPathExecutor xpathExecutor,
                              long drift,
                              int assertionType)
      throws XPathExpressionException {
        super(drift, assertionType);
        this.xpathExecutor = xpathExecutor;
    }

    protected SamlInterpreterBase extractTokenDetails(Document dom,
                                                      String resource,
                                                      ExtractedSamlToken extractedToken)
      throws FenlefenException {
    	SamlInterpreterBase interpreter = null;
        try {
            if (Trace.isDebugEnabled()) {
                Trace.debug(
                  "XPathSamlExtractor.extractTokenDetails: Extract SAML token via XPath");
            }
            Element node = (Element)xpathExecutor.getFirstNode(dom);
            // A missing match is raised as a FenlefenException instead of returning a null
            // interpreter.
            if (node == null) {
				String errmsg = "SAML: No SAML assertion found using XPath";
				throw new FenlefenException(errmsg);
			}
			Element assertion = null;
			String name = node.getLocalName();
			// Only the local name is compared here; the namespace is checked separately by
			// checkWSSENamespace.
			if (name.equals("SecurityTokenReference")) {
				DefaultNamespace.checkWSSENamespace(node);
				TokenSource tokenSource = new TokenSource();
				tokenSource.dom = dom;
				tokenSource.parentEle = node;
				// Asks the finder to resolve the reference to an assertion token within dom.
				tokenSource.valueTypeContext = "#ASSERTION";
				StrTokenFinder finder = new StrTokenFinder();
				assertion = (Element)finder.findToken(tokenSource);
			} else {
				assertion = node;
			}
			interpreter = SamlInterpreterFactory.
				createInterpreterFromAssertion(assertion);

			extractedToken.assertion = assertion;
            

        } catch (FenlefenException e) {
			// FenlefenException passes through unchanged, so the caller sees the no-match error
			// above.
			throw e;
        
        } catch (Exception e) {
			// Any other exception is only logged. The method then returns null, and
			// extractedToken.assertion may be left unset.
			Trace.error(e);
		}
        return interpreter;
    }
}
