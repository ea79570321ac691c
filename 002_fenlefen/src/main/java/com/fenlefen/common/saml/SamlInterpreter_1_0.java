/*
 * Reads SAML 1.x assertions and SAMLP 1.x messages from DOM elements for the SamlInterpreterBase
 * contract. The constructor fills the base's element and attribute name fields with SAML 1.x
 * names, which the lookups here then use. Subject accessors take the first statement of a kind and
 * read the subject from that statement itself. Subject-confirmation accessors walk the first
 * Subject, then its first SubjectConfirmation, then an XML Signature element. The integer code
 * from getSamlpQueryType is what getSamlpQuery takes to select the query element.
 */
package com.fenlefen.common.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SamlInterpreter_1_0 extends SamlInterpreterBase {

	public SamlInterpreter_1_0(String samlNamespace, String samlProtocolNamespace, int samlVersion) {
		super(samlNamespace,samlProtocolNamespace,samlVersion);
		// These SAML 1.x names override the base's fields for this instance. For example,
		// getIDForSamlElement then returns AssertionID for an Assertion, and getSamlpQueryType
		// searches for AuthenticationQuery.
		ASSERTION_ID = "AssertionID";
		AUTHN_STATEMENT_ELE_NAME = "AuthenticationStatement";
		AUTHZ_STATEMENT_ELE_NAME = "AuthorizationDecisionStatement";
		NAME_ID_ELE_NAME = "NameIdentifier";
		ATTRIBUTE_NAME_ELE_NAME = "AttributeName";
		ATTRIBUTE_NAMESPACE_ELE_NAME = "AttributeNamespace";
		SAMLP_REQUEST_ID = "RequestID";
		SAMLP_AUTHN_QUERY = "AuthenticationQuery"; 
		SAMLP_AUTHZ_DECISION_QUERY = "AuthorizationDecisionQuery"; 
		SAMLP_ATTRIBUTE_QUERY = "AttributeQuery"; 	
		SAMLP_RESPONSE_ID = "ResponseID";
	}
	
	@Override
	public SamlSubject getSubject(Element assertion, Element stmt) throws FenlefenException {
		// The assertion argument is not used: in SAML 1.x each statement carries its own Subject,
		// so the subject is read from the statement alone.
		return getSubject(stmt);
	}

	@Override
	public SamlSubject getAuthNSubject(Element assertion) throws FenlefenException {
		// Only the first authentication statement, index 0, is used, and any further ones are
		// ignored. A missing statement is an error here rather than a null result.
		Element authNStmt = getAuthNStatementByIndex(assertion, 0);
		if(authNStmt == null) {
			String errmsg = "SamlInterpreter_1_0: Could not find any authentication assertions";
			throw new FenlefenException(errmsg);
		}
		return getSubject(authNStmt);
	}
	
	@Override
	public SamlSubject getAuthZSubject(Element assertion) throws FenlefenException {
		Element authZStmt = getAuthZStatementByIndex(assertion, 0);
		if(authZStmt == null) {
			String errmsg = "SamlInterpreter_1_0: Could not find any authorization assertions";
			throw new FenlefenException(errmsg);
		}
		return getSubject(authZStmt);
	}
	
	@Override
	public SamlSubject getAttributeSubject(Element assertion) throws FenlefenException {
		Element attribStmt = getAttributeStatementByIndex(assertion, 0);
		if(attribStmt == null) {
			String errmsg = "SamlInterpreter_1_0: Could not find any attribute assertions";
			throw new FenlefenException(errmsg);
		}
		return getSubject(attribStmt);
	}
	
	@Override
	public Element getStatementBySubject(Element assertion, String subject, boolean x509Subject, String statementType) throws FenlefenException {
		// statementType is a local element name in the SAML 1.x assertion namespace, such as the
		// value of AUTHN_STATEMENT_ELE_NAME, and the search includes all descendants of the
		// assertion.
		NodeList stmts = assertion.getElementsByTagNameNS(samlNamespace, statementType);
		int numStatements = stmts.getLength();
		if(numStatements <= 0)
			return null;
		Element stmt = null;
		boolean foundStmt = false;
		for(int i=0; i<numStatements; i++) {
			stmt = (Element)stmts.item(i);
			SamlSubject subjectFromStatement = getSubject(stmt);
			// The loop stops at the first statement whose subject matches, so with two matching
			// statements the earlier one in document order is returned in stmt.
			foundStmt = subjectMatch(subjectFromStatement, subject, x509Subject);
			if (foundStmt) break;
		} 
		// Null, not an exception, covers both an assertion without statements of this type and one
		// where no statement's subject matches.
		if (!foundStmt) {
            Trace.debug("SamlInterpreter_1_0.getStatementBySubject: Could not find required " + statementType + " for subject=" + subject);
			return null;
		}
        if(Trace.isDebugEnabled()) {
            Trace.debug("SamlInterpreter_1_0.getStatementBySubject: Found required " + statementType + " for subject=" + subject);
        }
		return stmt;		
	}

	//Get authentication method of the 1st authentication assertion
	@Override
	public String getAuthNMethod(Element assertion) throws FenlefenException {
		Element authNStmt = getAuthNStatementByIndex(assertion, 0);
		if(authNStmt == null) {
			String errmsg = "SamlInterpreter_1_0: Could not find any authentication assertions";
			throw new FenlefenException(errmsg);
		}
		// DOM getAttribute gives an empty string when the first authentication statement has no
		// AuthenticationMethod attribute.
		return authNStmt.getAttribute("AuthenticationMethod");
	}
	
	@Override
	public boolean isSamlpStatusSuccess(String actualStatusValue, String prefix) {
		String correctSuccessValue = null;
		// Example: prefix "samlp" gives "samlp:Success", while a null or empty prefix gives plain
		// "Success". The match is exact and case-sensitive, so a status written with another
		// prefix does not count, and a null status gives false.
		if(prefix != null && !prefix.equals(""))
			correctSuccessValue = prefix + ":Success";
		else
			correctSuccessValue = "Success";
		
		if(actualStatusValue != null && actualStatusValue.equals(correctSuccessValue))
			return true;
		else
			return false;		
	}
	
	@Override
	public Element getSamlpRequest(Document doc) throws FenlefenException{
		// Only the first Request element anywhere in the document is returned, and its absence is
		// reported by an exception.
		NodeList requests = doc.getElementsByTagNameNS(samlProtocolNamespace, "Request");
		if(requests != null && requests.getLength() > 0) {
			return (Element)requests.item(0);
		}
		else {
			throw new FenlefenException("SAML: No SAMLP Request element in document");
		}
	}
	
	// 1 = authentication, 2 = authorization decision, 3 = attribute query
	@Override
	public int getSamlpQueryType(Element request) throws FenlefenException {
		// Authorization decision queries are checked first, then authentication, then attribute
		// queries, so a request holding more than one kind is classified by this order. The codes
		// 1, 2 and 3 are the ones getSamlpQuery accepts.
		NodeList queries = request.getElementsByTagNameNS(samlProtocolNamespace, SAMLP_AUTHZ_DECISION_QUERY);
		if(queries != null && queries.getLength() > 0)
			return 2;
			
		queries = request.getElementsByTagNameNS(samlProtocolNamespace, SAMLP_AUTHN_QUERY);
		if(queries != null && queries.getLength() > 0)
			return 1;
		
		queries = request.getElementsByTagNameNS(samlProtocolNamespace, SAMLP_ATTRIBUTE_QUERY);
		if(queries != null && queries.getLength() > 0)
			return 3;
		
		String errMsg = "SAML: Unknown SAMLP query type";
		throw new FenlefenException(errMsg);
	}
	
	@Override
	public Element getSamlpQuery(Element request, int type) throws FenlefenException{
		String queryEleName = null;
		switch(type) {
		case 1:
			queryEleName = SAMLP_AUTHN_QUERY;
			break;
		case 2:
			queryEleName = SAMLP_AUTHZ_DECISION_QUERY;
			break;
		case 3:
			queryEleName = SAMLP_ATTRIBUTE_QUERY;
			break;
		default:
			break;
		}
		
		// The first query of the chosen kind among the request's descendants is returned; when
		// none exists, the message names the element that was looked for.
		NodeList queries = request.getElementsByTagNameNS(samlProtocolNamespace, queryEleName);
		if(queries != null && queries.getLength() > 0) {
			return (Element)queries.item(0);
		}
		else {
			throw new FenlefenException("SAML: No '" + queryEleName + "' element in SAMLP request");
		}					
	}
	
	@Override
	public ArrayList getAllSamlpAttributes(Element query) {
		// SAML 1.x attribute queries list requested attributes as AttributeDesignator elements, so
		// that name is passed to the inherited getAllAttributes.
		return getAllAttributes(query, "AttributeDesignator");		
	}
	
	@Override
	public String[] getSamlpAuthnContexts(Element authnQuery) {
		// saml1.0 support only 1 authentication method in the query
		String[] authnMethod = new String[1];
		// The result has zero entries when the query has no AuthenticationMethod attribute, and
		// otherwise one entry holding its value.
		Attr authnMethodAttr = authnQuery.getAttributeNode("AuthenticationMethod");
		if (authnMethodAttr == null)
			return new String[0];
		authnMethod[0] = authnMethodAttr.getValue();
		return authnMethod;
	}
	
	@Override
	public Element getSubjectConfirmationKeyInfo(Element assertion) throws FenlefenException {
		// Only the first Subject among the assertion's descendants is examined, and within it only
		// the first SubjectConfirmation. A missing Subject or SubjectConfirmation throws, while a
		// missing KeyInfo yields null.
		NodeList subjectStatements = assertion.getElementsByTagNameNS(samlNamespace, "Subject");
		if(subjectStatements != null && subjectStatements.getLength() > 0) {
			Element subjectStatement = (Element)subjectStatements.item(0);
			NodeList subjectConfirmations = subjectStatement.getElementsByTagNameNS(samlNamespace, "SubjectConfirmation");
			if(subjectConfirmations != null && subjectConfirmations.getLength() > 0) {
				Element subjectConfirmation = (Element)subjectConfirmations.item(0);
				// only direct KeyInfo children of the SubjectConfirmation are considered
				NodeList keyinfos = subjectConfirmation.getChildNodes();
				for (int i =0; i < keyinfos.getLength(); i++) {
					Node child = keyinfos.item(i);
					// Both the local name and the XML Signature namespace must match. Unlike the
					// descendant searches in the three methods below, this loop does not reach a
					// KeyInfo nested deeper in the SubjectConfirmation.
					if (child.getNodeType() == Node.ELEMENT_NODE
							&& child.getLocalName().equals("KeyInfo")
							&& child.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#")) {
						return (Element) child;
					}
				}                                                         
			}
			else {
				String errmsg = "SAML: Could not find any SubjectConfirmation in the assertion";
				throw new FenlefenException(errmsg);
			}
		}
		else {
			String errmsg = "SAML: Could not find any subject in the assertion";
			throw new FenlefenException(errmsg);
		}
        return null;
	}
	
	@Override
	public Element getSubjectConfirmationCert(Element assertion) throws FenlefenException {
		NodeList subjectStatements = assertion.getElementsByTagNameNS(samlNamespace, "Subject");
		if(subjectStatements != null && subjectStatements.getLength() > 0) {
			Element subjectStatement = (Element)subjectStatements.item(0);
			NodeList subjectConfirmations = subjectStatement.getElementsByTagNameNS(samlNamespace, "SubjectConfirmation");
			if(subjectConfirmations != null && subjectConfirmations.getLength() > 0) {
				Element subjectConfirmation = (Element)subjectConfirmations.item(0);
				// This is a descendant search, so an X509Certificate nested inside KeyInfo and
				// X509Data below the SubjectConfirmation is found. The first one in document order
				// is returned, or null when there is none.
				NodeList certs = subjectConfirmation.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
				if(certs != null && certs.getLength() > 0) {
					Element cert = (Element)certs.item(0);
					return cert;
				}
			}
			else {
				String errmsg = "SAML: Could not find any SubjectConfirmation in the assertion";
				throw new FenlefenException(errmsg);
			}
		}
		else {
			String errmsg = "SAML: Could not find any subject in the assertion";
			throw new FenlefenException(errmsg);
		}	
        return null;
	}
	
	@Override
	public String getSubjectConfirmationKeyname(Element assertion) throws FenlefenException {
		NodeList subjectStatements = assertion.getElementsByTagNameNS(samlNamespace, "Subject");
		if(subjectStatements != null && subjectStatements.getLength() > 0) {
			Element subjectStatement = (Element)subjectStatements.item(0);
			NodeList subjectConfirmations = subjectStatement.getElementsByTagNameNS(samlNamespace, "SubjectConfirmation");
			if(subjectConfirmations != null && subjectConfirmations.getLength() > 0) {
				Element subjectConfirmation = (Element)subjectConfirmations.item(0);
				NodeList keynames = subjectConfirmation.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyName");
				if(keynames != null && keynames.getLength() > 0) {
					Element keynameEle = (Element)keynames.item(0);
					// The KeyName text comes from the inherited getElementContent; the method
					// returns null when the SubjectConfirmation has no KeyName descendant.
					String keyname = getElementContent(keynameEle);
					return keyname;
				}
			}
			else {
				String errmsg = "SAML: Could not find any SubjectConfirmation in the assertion";
				throw new FenlefenException(errmsg);
			}
		}
		else {
			String errmsg = "SAML: Could not find any subject in the assertion";
			throw new FenlefenException(errmsg);
		}	
        return null;
	}
	
	@Override
	public Element getSubjectConfirmationKeyValue(Element assertion) throws FenlefenException {
		NodeList subjectStatements = assertion.getElementsByTagNameNS(samlNamespace, "Subject");
		if(subjectStatements != null && subjectStatements.getLength() > 0) {
			Element subjectStatement = (Element)subjectStatements.item(0);
			NodeList subjectConfirmations = subjectStatement.getElementsByTagNameNS(samlNamespace, "SubjectConfirmation");
			if(subjectConfirmations != null && subjectConfirmations.getLength() > 0) {
				Element subjectConfirmation = (Element)subjectConfirmations.item(0);
				// The first KeyValue descendant is returned as an element rather than as text,
				// unlike getSubjectConfirmationKeyname.
				NodeList keyvalues = subjectConfirmation.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyValue");
				if(keyvalues != null && keyvalues.getLength() > 0) {
					Element keyvalueEle = (Element)keyvalues.item(0);
					return keyvalueEle;
				}
			}
			else {
				String errmsg = "SAML: Could not find any SubjectConfirmation in the assertion";
				throw new FenlefenException(errmsg);
			}
		}
		else {
			String errmsg = "SAML: Could not find any subject in the assertion";
			throw new FenlefenException(errmsg);
		}	
        return null;
	}
	
	@Override
	public String getIDForSamlElement(String samlElementName) {
		// Maps a local element name to its SAML 1.x ID attribute name: "Assertion" gives
		// "AssertionID", "Request" gives "RequestID" and "Response" gives "ResponseID". Any other
		// name gives null, and a null name throws NullPointerException.
		if(samlElementName.equals("Assertion"))
			return ASSERTION_ID;
		else if(samlElementName.equals("Request"))
			return SAMLP_REQUEST_ID;
		else if(samlElementName.equals("Response"))
			return SAMLP_RESPONSE_ID;
		return null;
	}
		
}
