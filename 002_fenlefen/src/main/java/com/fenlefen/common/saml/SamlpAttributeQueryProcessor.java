/*
 * Answers a SAMLP attribute query. processRequestSpecific collects the attributes named in the
 * query into attributesFromRequest. createResponseAssertionSpecific later reads that list and
 * builds one attribute assertion that lists each attribute with a generated value. Because the
 * list is shared, the request must be processed before the assertion is built.
 */
package com.fenlefen.common.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.security.saml.AttributeAssertion;
import com.fenlefen.security.saml.SamlFactory;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SamlpAttributeQueryProcessor extends SamlpQueryProcessor {
	private ArrayList attributesFromRequest;
	
	public void processRequestSpecific(Element attributeQuery, SamlInterpreterBase interpreter) throws FenlefenException {
		attributesFromRequest = interpreter.getAllSamlpAttributes(attributeQuery);
		// An empty request still gets one placeholder attribute, so the assertion built later
		// always holds at least one attribute.
		if (attributesFromRequest.size() == 0) {
			// No attributes requested, add a dummy attribute
			ArrayList valuesArray = new ArrayList();
			valuesArray.add("dummmyvalue");
			SamlAttribute attr = new SamlAttribute("dummy", "http://dummy", valuesArray);
			attributesFromRequest.add(attr);
		}
		if (Trace.isDebugEnabled()) {
			for (int i = 0; i < attributesFromRequest.size(); i++) {
				Trace.debug("SamlpAttributeQueryProcessor.processRequestSpecific: attribute=" + 
						attributesFromRequest.get(i).toString());
			}
		}
	}
	
	protected ArrayList createResponseAssertionSpecific(Document dom) throws FenlefenException {
		ArrayList assertions = new ArrayList();
		// Type code 3 asks the factory for an attribute assertion, which is what the cast expects.
		AttributeAssertion assertion = 
			(AttributeAssertion)SamlFactory.createAssertion(samlVersion, 3, dom);
		Iterator it = attributesFromRequest.iterator();
		while (it.hasNext()) {
			SamlAttribute attrib = (SamlAttribute)it.next();
			String name = attrib.getName();
			String namespace = attrib.getNamespace();
			// Values are made up from the name and not looked up: an attribute named role gets the
			// single value role_value.
			String value = name + "_value";
			ArrayList values = new ArrayList();
			values.add(value);
			assertion.addAttribute(name, namespace, values);
		}
		assertions.add(assertion);
		return assertions;
	}

}
