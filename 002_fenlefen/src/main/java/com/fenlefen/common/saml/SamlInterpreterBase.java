package com.fenlefen.common.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.util.DateUtility;
import com.fenlefen.common.util.XMLUtil;
import com.fenlefen.common.xml.XPath;
import com.fenlefen.security.cert.PrincipalFactory;
import com.fenlefen.security.finder.CertToken;
import com.fenlefen.security.finder.CertTokenFinder;
import com.fenlefen.security.finder.TokenSource;
import com.fenlefen.security.saml.Assertion;
import com.fenlefen.trace.Trace;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class SamlInterpreterBase {

  /**
   * Nothing in this class assigns these element and attribute names, so the methods that use them
   * depend on a subclass filling them in first.
   */
  protected String ASSERTION_ID;

  protected String AUTHN_STATEMENT_ELE_NAME;

  protected String AUTHZ_STATEMENT_ELE_NAME;

  protected String NAME_ID_ELE_NAME;

  protected String ATTRIBUTE_NAME_ELE_NAME;

  protected String ATTRIBUTE_NAMESPACE_ELE_NAME;

  protected String SAMLP_REQUEST_ID;

  protected String SAMLP_AUTHN_QUERY;

  protected String SAMLP_AUTHZ_DECISION_QUERY;

  protected String SAMLP_ATTRIBUTE_QUERY;

  protected String SAMLP_RESPONSE_ID;

  protected String samlNamespace;

  protected String samlProtocolNamespace;

  protected int samlVersion;

  public SamlInterpreterBase(String samlNamespace, String samlProtocolNamespace, int samlVersion) {
    this.samlNamespace = samlNamespace;
    this.samlProtocolNamespace = samlProtocolNamespace;
    this.samlVersion = samlVersion;
  }

  public String getNamespace() {
    return samlNamespace;
  }

  public String getSamlProtocolNamespace() {
    return samlProtocolNamespace;
  }

  public int getSamlVersion() {
    return samlVersion;
  }

  /**
   * Returns the SAML version of the assertion
   */
  public static int getAssertionVersion(Element assertion) throws FenlefenException {
    
    String errMsg = "SAML: Unknown SAML version found";
    
    // get the major version attr
    Attr majorversionAttr = assertion.getAttributeNode("MajorVersion");
    int majorversion = 0;
    try {
      // A missing MajorVersion leaves a null Attr, and a non-numeric value fails to parse. Both
      // exceptions are swallowed, so the major version stays 0 and is later rejected as unknown.
      majorversion = Integer.parseInt(majorversionAttr.getValue());
    } catch (Exception exp) {
    }
    
    // get the minor version attr
    Attr minorversionAttr = assertion.getAttributeNode("MinorVersion");
    int minorversion = 0;
    try {
      minorversion = Integer.parseInt(minorversionAttr.getValue());
    } catch (Exception exp) {
      // Note: we can get an Exception if there is no minor version attribute
      // so return a value =0. 
    }
    
    // All SAML 2.0 messages should have the Version attribute for Request, Response and Assertion.
    // Check to see if we can find the Version attribute.
    Attr versionAttr = assertion.getAttributeNode("Version");
    try {
      // Version="2.0" overrides whatever MajorVersion and MinorVersion said. Any other Version
      // value is ignored and the older attributes decide.
      String version = versionAttr.getValue();
      if ((version != null) && (!version.equals(""))) {
        // Validate the SAML value
        if (version.equals("2.0")) {
          majorversion = 2;
          minorversion = 0;
        }
      }
    } catch (Exception exp) {
      // Note: we can get an Exception if there is no Version attribute.
      // In that case the SAML version reported will be the one
      // specified in the MajorVersion & MinorVersion attributes
    }
     
    
    // check major version
    switch (majorversion) {
    // The result packs major and minor into two digits: 1.0 gives 10, 1.1 gives 11, 2.0 gives 20.
    // A known major with any other minor breaks out and throws below.
    case 1:
      // check minor version
      switch (minorversion) {
        case 0:
          return 10;
        
        case 1:
          return 11;
        default:
          // fall through..
        }
      break;
    case 2:
      // check minor version
      switch (minorversion) {
        case 0:
          return 20;
        default: 
          // fall through
      }
      break;
      // unknown major version
    default:
      throw new FenlefenException(errMsg);
    }

    // Reached only for major 1 or 2 with an unsupported minor, e.g. MajorVersion="1"
    // MinorVersion="2".
    throw new FenlefenException(errMsg);
  }

  /**
   * Returns the Issuer of the assertion
   */
  public String getIssuer(Element assertion) throws FenlefenException {
    Attr issuerAttr = assertion.getAttributeNode("Issuer");
    return issuerAttr.getValue();
  }

  public static int getSamlpVersion(Element response) throws FenlefenException {
    // Protocol messages carry the same version attributes as assertions, so the assertion rules
    // apply unchanged.
    return getAssertionVersion(response);
  }


  public String getAssertionId(Element assertion) throws FenlefenException {
    String assertionId = assertion.getAttribute(ASSERTION_ID);
    // getAttribute returns the empty string for a missing attribute, so absent and empty ids are
    // rejected alike.
    if (assertionId == null || assertionId.equals("")) {
      String errMsg = "SAML: Invalid " + ASSERTION_ID + " found in SAML assertion";
      throw new FenlefenException(errMsg);
    }
    return assertionId;
  }


  public void areConditionsValid(Element assertion, long driftTime) throws FenlefenException {
    // the assertion has a Conditions element?
    NodeList theConditions = assertion.getElementsByTagNameNS(samlNamespace, "Conditions");
    // Only the first Conditions element found anywhere under the assertion is checked. An
    // assertion without one passes this step.
    if (theConditions.getLength() > 0) {
      Element conditions = (Element) theConditions.item(0);
      // the conditions are valid?
      checkConditons(conditions, driftTime);
    }

    // the assertion has a 'SubjectConfirmationData' element? 
    Element subjectConfirmationData = getSubjectConfirmationData(assertion);
    // SubjectConfirmationData is held to the same NotBefore and NotOnOrAfter rules as Conditions.
    if (subjectConfirmationData != null) {
      // the subject confirmation data are valid?
      checkConditons(subjectConfirmationData, driftTime);
    }

  }


  public static void checkConditons(Element eleWithConditionAttrs, long driftTime) throws FenlefenException {
    String notbeforeValue = null;
    String notonorafterValue = null;
    String eleName = eleWithConditionAttrs.getLocalName();

    // is the not before condition valid?
    notbeforeValue = XMLUtil.getAttributeValue(eleWithConditionAttrs, "NotBefore");    
    if (Trace.isDebugEnabled()) {
      Trace.debug("SamlInterpreterBase.checkConditons: On " + eleName + " NotBefore=" + notbeforeValue);
    }
    // A null bound skips its check. NotBefore is tested before NotOnOrAfter, so an element failing
    // both reports "not yet valid".
    if (notbeforeValue != null && !DateUtility.isFromTimeStampValid(notbeforeValue, driftTime)) {
      String errMsg = "SAML: Assertion is not yet valid, see element " + eleName + ". NotBefore is a date in the future";
      throw new FenlefenException(errMsg);
    }

    // is the not on or after condition valid?
    notonorafterValue = XMLUtil.getAttributeValue(eleWithConditionAttrs, "NotOnOrAfter");
    if (Trace.isDebugEnabled()) {
      Trace.debug("SamlInterpreterBase.checkConditons: On " + eleName + " NotOnOrAfter=" + notonorafterValue);
    }
    if (notonorafterValue != null) {
      boolean isvalid = DateUtility.isToTimeStampValid(notonorafterValue, driftTime);
      if (!isvalid) {
        String errMsg = "SAML: Assertion has expired, see element " + eleName + ". NotOnOrAfter is date in the past";
        throw new FenlefenException(errMsg);
      }
    }

    if (Trace.isDebugEnabled()) {
      Trace.debug("SamlInterpreterBase.checkConditons: The SAML conditions are valid for element " + eleName);
    }
  }

  /**
   * Checks the Permission
   */
  public static void isPermissionValid(Element authzDecisionStatement) throws FenlefenException {
    if (Trace.isDebugEnabled()) {
      Trace.debug("SamlInterpreterBase:isPermissionValid: Checking the decision on the resource");
    }

    String decisionValue = authzDecisionStatement.getAttribute("Decision");
    if (Trace.isDebugEnabled()) {
      Trace.debug("SamlInterpreterBase:isPermissionValid: The decision has the value: " + decisionValue);
    }
    // Only the exact word Permit, after trimming, allows access. The comparison is case-sensitive,
    // and a missing Decision reads as the empty string and is refused.
    if ("Permit".equals(decisionValue.trim())) {
      if (Trace.isDebugEnabled()) {
        Trace.debug("SamlInterpreterBase:isPermissionValid: Access to the resource is permitted");
      }
      return;
    }

    String errmsg = "SAML: Access to the resource is not permitted";
    throw new FenlefenException(errmsg);
  }

  /*
   *  ------------------------ SAML ASSERTION METHODS ------------------------ 
   */

  public NodeList getAllSamlAssertionsInWSBlock(Element wsBlock) throws FenlefenException {
    NodeList assertions = wsBlock.getElementsByTagNameNS(samlNamespace, "Assertion");
    // An empty result is an error here, so callers always receive at least one assertion.
    if (assertions.getLength() <= 0) {
      String errmsg = "SAML: No SAML assertion found inside the WS-Security block";
      throw new FenlefenException(errmsg);
    }

    return assertions;
  }

  public int getAuthNAssertionPosition(NodeList assertions) throws FenlefenException {
    return getAssertionPosition(assertions, AUTHN_STATEMENT_ELE_NAME);
  }

  public int getAuthZAssertionPosition(NodeList assertions) throws FenlefenException {
    return getAssertionPosition(assertions, AUTHZ_STATEMENT_ELE_NAME);
  }

  public int getAttributeAssertionPosition(NodeList assertions) throws FenlefenException {
    return getAssertionPosition(assertions, "AttributeStatement");
  }

  /**
   * Search among a list of <saml:Assertion> for an assertion with a 'statement' 
   * of a particular type in it.
   */
  public int getAssertionPosition(NodeList assertions, String statementType) throws FenlefenException {
    // Returns the index of the first assertion, in list order, that has at least one statement of
    // the type anywhere beneath it.
    for (int i = 0; i < assertions.getLength(); i++) {
      Element assertion = (Element) assertions.item(i);
      NodeList statements = assertion.getElementsByTagNameNS(samlNamespace, statementType);
      if (statements.getLength() > 0) {
        return i;
      }
    }

    // assertion of the requested type not found
    String errMsg = "SAML: No SAML assertion of type " + statementType + " could be found in the message";
    throw new FenlefenException(errMsg);
  }

  /*
   * Returns the authn statement specified by the _index_, inside the _assertion_
   */
  public Element getAuthNStatementByIndex(Element assertion, int index) {
    return getStatementByIndex(assertion, index, AUTHN_STATEMENT_ELE_NAME);
  }

  public Element getAuthZStatementByIndex(Element assertion, int index) {
    return getStatementByIndex(assertion, index, AUTHZ_STATEMENT_ELE_NAME);
  }

  public Element getAttributeStatementByIndex(Element assertion, int index) {
    return getStatementByIndex(assertion, index, "AttributeStatement");
  }

  public Element getStatementByIndex(Element assertion, int index, String statementType) {
    NodeList stmts = assertion.getElementsByTagNameNS(samlNamespace, statementType);
    // An index past the end yields null rather than an exception.
    if (index < stmts.getLength()) {
      return (Element) stmts.item(index);
    }

    return null;
  }

  public int getAuthZAssertionPositionByResource(NodeList assertions, String resource) throws FenlefenException {    
    return getAssertionPositionByAttribute(assertions, AUTHZ_STATEMENT_ELE_NAME, "Resource", resource);
  }
  
  /**
   * Search among a list of <saml:Assertion> for an assertion with a 'statement' of
   * a particular type and attribute value in it.
   */
  public int getAssertionPositionByAttribute(NodeList assertions, String statementType, 
                                             String attributeName, String attributeValue) throws FenlefenException {
    for (int i = 0; i < assertions.getLength(); i++) {
      Element assertion = (Element) assertions.item(i);
      Element stmt = getStatementByAttribute(assertion, statementType, attributeName, attributeValue);      
      if (stmt != null) {
        return i;
      }
    }

    // assertion of the requested type not found
    String errMsg = "SAML: No SAML assertion of type " + statementType + 
                    " could be found in the message with attribute=" + attributeName + " value=" + attributeValue;
    throw new FenlefenException(errMsg);
  }

  public Element getAuthZWithResource(Element assertion, String resource) {
    return getStatementByAttribute(assertion, AUTHZ_STATEMENT_ELE_NAME, "Resource", resource);
  }
  
  public Element getStatementByAttribute(Element assertion, String statementType, 
                                         String attributeName, String attributeValue) {
    
    NodeList statements = assertion.getElementsByTagNameNS(samlNamespace, statementType);
    if (statements != null && statements.getLength() > 0) {
      // loop on each statement 
      int numStmts = statements.getLength();
      Element stmt = null;
      boolean found = false;
      for (int i = 0; i < numStmts; i++) {
        stmt = (Element) statements.item(i);
        String currentAttributeValue = stmt.getAttribute(attributeName);
        // Only the sought value is trimmed, and the stored attribute must equal it exactly.
        // Because DOM returns an empty string for a missing attribute, a blank sought value
        // matches statements that lack the attribute.
        if (currentAttributeValue != null && currentAttributeValue.equals(attributeValue.trim())) {
          found = true;
          break;
        }
      }

      if (!found) {
        Trace.debug("SamlInterpreterBase.getStatementByAttribute: Couldn't find the attribute=" + attributeName + 
                    " with value=" + attributeValue + " for stmt type=" + statementType);
        return null;
      }
      
      // found the correct Statement
      return stmt;
    }

    Trace.debug("SamlInterpreterBase.getStatementByAttribute: No SAML statement of type=" + statementType);
    return null;
  }
  
  /*
   * Returns the attribute statement specified by the _subject_
   */
  public Element getAttributeStatementBySubject(Element assertion, String subject, boolean x509Subject) 
         throws FenlefenException {
    return getStatementBySubject(assertion, subject, x509Subject, "AttributeStatement");
  }

  public abstract Element getStatementBySubject(Element assertion, String subject, 
                                                boolean x509Subject, String statementType) throws FenlefenException;

  /**
   * This method checks if the <saml:NameIdentifier> and the subject match.
   */
  public boolean subjectMatch(SamlSubject subjectFromAssertion, String subject, boolean x509Subject) {
    String nameIdentifierValue = subjectFromAssertion.getNameIdentifierValue();
    String nameIdentifierFormat = subjectFromAssertion.getNameIdentifierFormat();
       
    // Principal comparison is used only when the NameIdentifier declares an X.509 format and the
    // caller also flags the subject as X.509. Every other case falls through to exact,
    // case-sensitive string equality.
    if ((nameIdentifierFormat != null) && (SamlNameIdFormats.isX509IdentifierFormat(nameIdentifierFormat))
        && x509Subject) {
      Trace.debug("SamlInterpreterBase.subjectMatch: <saml:NameIdentifier> and subject are X.509");
      
      // use the principals to check for a match
      Principal nameIdentifierValuePrinc = PrincipalFactory.createPrincipal(nameIdentifierValue);
     Principal subjectPrinc = PrincipalFactory.createPrincipal(subject);
      if (nameIdentifierValuePrinc.equals(subjectPrinc)) {
        if (Trace.isDebugEnabled()) {
          Trace.debug("SamlInterpreterBase.subjectMatch: YES <NameIdentifier>=" + 
                      nameIdentifierValuePrinc.getName() + " subject=" + subjectPrinc.getName());
        }
        return true;
      }

      // do not match since the principals are different
      if (Trace.isDebugEnabled()) {
        Trace.debug("SamlInterpreterBase.subjectMatch: NO <NameIdentifier>=" + 
                    nameIdentifierValuePrinc.getName() + " subject=" + subjectPrinc.getName());
      }
      return false;
    }
    
    // do a String comparison between the subject and the <saml:NameIdentifier>
    if (subject.equals(nameIdentifierValue)) {
      if (Trace.isDebugEnabled()) {
        Trace.debug("SamlInterpreterBase.subjectMatch: YES <NameIdentifier>=" + 
                     nameIdentifierValue + " subject=" + subject);
      }
      return true; // they match
    }
    
    // do not match since the Strings are different
    if (Trace.isDebugEnabled()) {
      Trace.debug("SamlInterpreterBase.subjectMatch: NO <NameIdentifier>=" + 
                  nameIdentifierValue + " subject=" + subject);
    }
    return false;
  }
  
  /**
   * Returns the SamlSubject object embedded in a saml stmt.
   * The stmt can be an AuthNStatement, AuthZDecisionStatement, AttributeStatement
   */
  public abstract SamlSubject getSubject(Element assertion, Element subjectElement) throws FenlefenException;

  /**
   * Returns the SamlSubject object embedded in an AuthNStatement
   */
  public abstract SamlSubject getAuthNSubject(Element authnStatement) throws FenlefenException;

  /**
   * Returns the SamlSubject object embedded in an AuthZDecisionStatement
   */
  public abstract SamlSubject getAuthZSubject(Element authzStatement) throws FenlefenException;

  /**
   * Returns the SamlSubject object embedded in an AttributeStatement
   */
  public abstract SamlSubject getAttributeSubject(Element attributeStatement) throws FenlefenException;

  /**
   * Extracts the <saml:Subject> from an <saml:Assertion>
   */
  public SamlSubject getSubject(Element assertion) throws FenlefenException {
    // Takes the first Subject anywhere beneath the assertion and, inside it, the first
    // NAME_ID_ELE_NAME element. Its trimmed direct text and its Format attribute become the
    // subject.
    NodeList subjectStatements = assertion.getElementsByTagNameNS(samlNamespace, "Subject");
    if (subjectStatements != null && subjectStatements.getLength() > 0) {
      Element subjectStatement = (Element) subjectStatements.item(0);
      NodeList nameIdentifiers = subjectStatement.getElementsByTagNameNS(samlNamespace, NAME_ID_ELE_NAME);
      if (nameIdentifiers != null && nameIdentifiers.getLength() > 0) {
        Element nameIdentifier = (Element) nameIdentifiers.item(0);
        String nameIdentifierValue = getElementContent(nameIdentifier);
        String nameIdentifierFormat = nameIdentifier.getAttribute("Format");
        SamlSubject samlSubject = new SamlSubject(nameIdentifierValue, 
                                                  nameIdentifierFormat);
        return samlSubject;
      }
      Trace.debug("SAML: Could not find the NameIdentifier inside the Subject element");
      // fall back to the holder-of-key certificate as the subject
      Element subjectConfirmation = getSubjectConfirmation(assertion);
      // Without a name identifier the subject can only come from the confirmation, so a missing
      // SubjectConfirmation is an error.
      if (subjectConfirmation == null)
      {
    	  Trace.error("Unable to find subjectConfirmation");
    	  throw new FenlefenException("Unable to find subjectConfirmation");
      }
      
      String confirmationMethod = getSubjectConfirmationMethod(subjectConfirmation);
      Trace.debug("Confirmation method is: "+ confirmationMethod);
      // Only the two holder-of-key methods yield a subject from the key. Any other confirmation
      // method leaves this method returning null.
      if (confirmationMethod.equals(Assertion.SUBJ_CONF_HOLDER_OF_KEY_VERSION_1_0) || 
    		  confirmationMethod.equals(Assertion.SUBJ_CONF_HOLDER_OF_KEY_VERSION_2_0))
		{
			Element keyInfoEle = getSubjectConfirmationKeyInfo(assertion);
			if (keyInfoEle == null)
			{
				Trace.error("Unable to find dsig:KeyInfo");
				throw new FenlefenException("Unable to find dsig:KeyInfo");
			}
			
			//Get the NodeSet for the dsig:KeyInfo element. Like we do for Signature processing
			TokenSource tokenSource = new TokenSource();
			tokenSource.dom = keyInfoEle.getOwnerDocument();
			tokenSource.parentEle = keyInfoEle;
			
			CertTokenFinder finder = new CertTokenFinder();
			try {
				CertToken token = (CertToken)finder.findToken(tokenSource);
				if (token == null)
				{
					Trace.debug("Unable to get certificate from KeyInfo");
					throw new FenlefenException("Unable to get certificate from KeyInfo");
				}
				
				// The certificate's subject DN becomes the subject value, tagged with the
				// X509DName format string.
				SamlSubject samlSubject = new SamlSubject(token.certificate.getSubjectDN().toString(), 
                        "X509DName");
				return samlSubject;
			} catch (Exception exp)
			{
				Trace.error(exp);
				// A FenlefenException, including the one thrown above for a missing token, passes
				// through unchanged. Any other failure is wrapped with its message.
				if (exp instanceof FenlefenException) {
					throw (FenlefenException) exp;
				}
				throw new FenlefenException("Unable to get certificate from KeyInfo: " + exp.getMessage());
			}			
		}        
	} else {
		// The statement had no subject tag
		 String errmsg = "SAML: Could not find any subject in the assertion";
		 throw new FenlefenException(errmsg);
	}
	
	// Reached only when a Subject exists but has neither a name identifier nor a holder-of-key
	// confirmation, so callers must handle null.
	return null;
  }

  /*
   *  ------------------------ SAML STATEMENTS METHODS ------------------------ 
   */

  /**
   * Returns the authentication method
   */
  public abstract String getAuthNMethod(Element authnStatement) throws FenlefenException;

  /*
   *  ------------------------ SAML:ATTRIBUTES METHODS ------------------------  
   */

  /**
   * Returns all the attributes (i.e. <saml:Attribute>) inside a saml statement as an array
   * 
   * @param stmt
   *          The XML saml statement in form of an Element
   * @return array which holds objects of type SamlAttribute
   */
  public ArrayList getAllAttributes(Element stmt) {
    return getAllAttributes(stmt, "Attribute");
  }

  public ArrayList getAllAttributes(Element stmt, SamlAttribute[] reqAttributes) {
    return getAllAttributes(stmt, "Attribute", reqAttributes);
  }

  public abstract ArrayList getAllSamlpAttributes(Element request);

  protected ArrayList getAllAttributes(Element stmt, String attFieldName) {
    return getAllAttributes(stmt, attFieldName, null);
  }

  /**
   * Returns all the attributes inside a saml statement as an array If the reqAttribs array is
   * not null, it will return the attributes only in the reqAttribs array
   * 
   * @param stmt
   *          The XML saml statement in form of an Element
   * @param attFieldName
   *          The string which will be used to find all child nodes of the statement.
   * @param reqAttribs
   *          If this array is not null then it will return only these attributes that are inside
   *          the array. Otherwise (i.e. if this array is null) it will return all the attributes.
   * @return array which holds objects of type SamlAttribute
   */
  protected ArrayList getAllAttributes(Element stmt, String attFieldName, SamlAttribute[] reqAttribs) {
    ArrayList attributes = new ArrayList();

    // A null array means no filtering. An empty non-null array filters out every attribute.
    boolean attribNeededExists = (reqAttribs != null) ? true : false;

    // get all the <saml:Attribute> in the assertion
    NodeList attributesList = stmt.getElementsByTagNameNS(samlNamespace, attFieldName);
    int numAttributes = attributesList.getLength();
    if (numAttributes <= 0) {
      if (Trace.isDebugEnabled()) {
        Trace.debug("SamUtils.getAllAttributes: No <saml:Attribute> elements found in SAML assertion");
      }
      // Returns an empty list, never null, when the statement has no attributes.
      return attributes;
    }
    // loop on each saml:Attribute
    Element att = null;
    for (int i = 0; i < numAttributes; i++) {
      att = (Element) attributesList.item(i);

      // get the name of the SAML-attribute
      String attributeName = att.getAttribute(ATTRIBUTE_NAME_ELE_NAME);

      // get the namespace of the SAML-Attribute
      String attributeNamespace = att.getAttribute(ATTRIBUTE_NAMESPACE_ELE_NAME);

      // check if its a needed attribute
      if (attribNeededExists) {
        boolean attribFound = false;
        for (int p = 0; p < reqAttribs.length; p++) {
          SamlAttribute attrNeeded = reqAttribs[p];

          String attrNeededName = attrNeeded.getName();
          if (attrNeededName.equals(attributeName)) {
            String attrNeededNS = attrNeeded.getNamespace();
            // A required attribute with no namespace matches on name alone. Otherwise name and
            // namespace must both match exactly.
            if ((attrNeededNS == null) || attrNeededNS.equals(attributeNamespace)) {
              attribFound = true;
              break;
            }
          }
        }

        if (!attribFound) {
          continue;
        }
      }

      // get the value of the SAML-Attribute
      NodeList values = att.getElementsByTagNameNS(samlNamespace, "AttributeValue");
      ArrayList valuesArray = new ArrayList();
      int numValues = values.getLength();
      Element value = null;
      for (int j = 0; j < numValues; j++) {
        value = (Element) values.item(j);
        boolean isNull = false;

        // check to see if xsi:nil="true" is found. If so
        // then we actually need to add null to the array of values for the attribute
        String nil = value.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil");
        // The nil flag is accepted in any letter case, e.g. "TRUE".
        if ((nil != null) && (nil.equalsIgnoreCase("true"))) {
          isNull = true;
        }

        if (isNull) {
          // A nil value is stored as null so the list keeps one entry per AttributeValue, in
          // document order.
          valuesArray.add(null);
        } else {
          String valueStr = getElementContent(value);
          valuesArray.add(valueStr);
        }
      }

      SamlAttribute attr = new SamlAttribute(attributeName, attributeNamespace, valuesArray);

      attributes.add(attr);
    }

    return attributes;
  }

  /*
   *  ------------------------ SAML PROTOCOL REQUEST/RESPONSE METHODS ------------------------ 
   */

  public String getSamlpInResponseTo(Document doc) {
    NodeList responses = doc.getElementsByTagNameNS(samlProtocolNamespace, "Response");

    if ((responses != null) && (responses.getLength() > 0)) {
      Element response = (Element) responses.item(0);
      // A Response without InResponseTo yields the empty string, while null means there is no
      // Response at all.
      String value = response.getAttribute("InResponseTo");

      return value;
    }

    return null;
  }

  public String getSamlpStatusCodeValue(Document doc) {
    // find <samlp:StatusCode>
    NodeList nodes = doc.getElementsByTagNameNS(samlProtocolNamespace, "StatusCode");
    // Document order puts an outer StatusCode before any nested one, so this reads the top-level
    // code.
    if ((nodes != null) && (nodes.getLength() > 0)) {
      Element element = (Element) nodes.item(0);

      String status = element.getAttribute("Value");

      return status;
    }

    return null;
  }

  public String getSamlpStatusCodePrefix(Document doc) {
    // find <samlp:StatusCode>
    NodeList nodes = doc.getElementsByTagNameNS(samlProtocolNamespace, "StatusCode");
    if ((nodes != null) && (nodes.getLength() > 0)) {
      Element element = (Element) nodes.item(0);
      // getPrefix returns null when the element relies on a default namespace declaration.
      String prefix = element.getPrefix();
      return prefix;
    }
    return null;
  }

  public abstract boolean isSamlpStatusSuccess(String statusCode, String subStatusCode);

  public Element getFirstAssertion(Document doc) {
    return getFirstAssertion(doc.getDocumentElement());
  }

  public Element getFirstAssertion(Element ele) {
    NodeList nodes = ele.getElementsByTagNameNS(samlNamespace, "Assertion");
    if (nodes != null && nodes.getLength() > 0) {
      return (Element) nodes.item(0);
    }

    return null;
  }

  public NodeList getAssertions(Document doc) {
    return getAssertions(doc.getDocumentElement());
  }

  public NodeList getAssertions(Element ele) {
    NodeList nodes = ele.getElementsByTagNameNS(samlNamespace, "Assertion");
    // Unlike getAllSamlAssertionsInWSBlock, an absence here returns null rather than throwing.
    if (nodes != null && nodes.getLength() > 0) {
      return nodes;
    }

    return null;
  }

  public Element getSamlpResponse(Document doc) throws FenlefenException {
    NodeList requests = doc.getElementsByTagNameNS(samlProtocolNamespace, "Response");

    if (requests != null && requests.getLength() > 0) {
      return (Element) requests.item(0);
    }

    throw new FenlefenException("SAML: No SAMLP Response element in document");
  }

  public abstract Element getSamlpRequest(Document doc) throws FenlefenException;

  public String getSamlpRequestId(Element request) throws FenlefenException {
    String requestId = request.getAttribute(SAMLP_REQUEST_ID);
    if (requestId == null || requestId.equals("")) {
      throw new FenlefenException("SAML: No '" + SAMLP_REQUEST_ID + "' attribute for SAMLP request");
    }

    return requestId;
  }

  public String getSamlpResponseId(Element request) throws FenlefenException {
    String responseId = request.getAttribute(SAMLP_RESPONSE_ID);
    if (responseId == null || responseId.equals("")) {
      throw new FenlefenException("SAML: No '" + SAMLP_RESPONSE_ID + "' attribute for SAMLP response");
    }

    return responseId;
  }

  public abstract int getSamlpQueryType(Element request) throws FenlefenException;

  public abstract Element getSamlpQuery(Element request, int queryIndex) throws FenlefenException;

  public String getSamlpAuthzDecisionQueryResource(Element query) throws FenlefenException {
    String resource = query.getAttribute("Resource");
    if (resource == null || resource.equals("")) {
      throw new FenlefenException("SAML: No Resource on SAMLP authz decision query");
    }
    return resource;
  }

  public String[] getSamlActions(Element request) throws FenlefenException {
    // find all the <saml:Action>
    NodeList actions = request.getElementsByTagNameNS(samlNamespace, "Action");
    if (actions != null && actions.getLength() > 0) {
      // Get the values of the <saml:Action>
      String[] actionValues = new String[actions.getLength()];
      // Action values are the trimmed direct text of each Action, in document order. Having none
      // is an error.
      for (int i = 0; i < actions.getLength(); i++) {
        Element action = (Element) actions.item(i);
        actionValues[i] = getElementContent(action);
      }

      return actionValues;
    }
    throw new FenlefenException("SAML: No Action elements");
  }

  // gets the saml:AuthnContext values
  // Note: This return type is an array, since there can be
  // multiple saml:AuthnContext
  public abstract String[] getSamlpAuthnContexts(Element request);

  /*
   *  ------------------------ UTILS METHODS ------------------------  
   */

  public static String getElementContent(Element element) {
    // Only direct text-node children are joined, and the result is trimmed. CDATA sections and
    // text inside child elements are left out, so <a> x <b>y</b> z </a> gives "x  z".
    StringBuffer content = new StringBuffer();
    NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node node = children.item(i);
      if (node.getNodeType() == Node.TEXT_NODE) {
        content.append(node.getNodeValue());
      }
    }
    return content.toString().trim();
  }

  public String getAssertionIdFieldName() {
    return ASSERTION_ID;
  }

  public String getSamlpRequestIdFieldName() {
    return SAMLP_REQUEST_ID;
  }

  public String getSamlpResponseIdFieldName() {
    return SAMLP_RESPONSE_ID;
  }

  /**
   * Get an xpath that searches for a SAML assertion with the specified id
   * 
   * @param assertionId
   *          The assertion value we are searching for
   * @return a valid xpath to perform the searching for the assertion with the specified id
   */
  public XPath getXPathToFindAssertionById(String assertionId) {
    // get the expression that will find the assertion
    StringBuffer expression = new StringBuffer();
    expression.append("//saml:Assertion[@");
    expression.append(this.getAssertionIdFieldName());
    expression.append("=");
    expression.append(toXPathLiteral(assertionId));
    expression.append("]");

    // create the prefix CPI for saml:blabla
    HashMap mappings = new HashMap();
    // The saml prefix in the expression is bound here to this interpreter's namespace, so the
    // prefix used in the searched document does not matter.
    mappings.put("saml", this.samlNamespace);

    return new XPath(expression.toString(), mappings);
  }

  // Quotes a value as an XPath string literal, using concat() when it holds both quote kinds
  private static String toXPathLiteral(String value) {
    // String.valueOf turns a null id into the text null, so the expression then looks for that
    // literal id rather than failing.
    String text = String.valueOf(value);
    // Single quotes are used unless the value itself contains an apostrophe, in which case double
    // quotes are used.
    if (text.indexOf('\'') < 0) {
      return "'" + text + "'";
    }
    if (text.indexOf('"') < 0) {
      return "\"" + text + "\"";
    }
    // An XPath 1.0 string literal has no escape, so a value holding both quote kinds is split at
    // each apostrophe and rejoined with concat(). For example a'b"c becomes concat('a', "'",
    // 'b"c').
    return "concat('" + text.replace("'", "', \"'\", '") + "')";
  }
  
  public Element getSubjectConfirmation(Element assertion)
  {
	  NodeList subjectStatements = assertion.getElementsByTagNameNS(samlNamespace, "Subject");
	  if (subjectStatements != null && subjectStatements.getLength() > 0) {
		  Element subject = (Element)subjectStatements.item(0);
		    
		 NodeList subjectConfirmations = subject.getElementsByTagNameNS(samlNamespace, "SubjectConfirmation");
		 if (subjectConfirmations != null && subjectConfirmations.getLength()>0)
		 {
			 // Only the first SubjectConfirmation of the first Subject is used.
			 return (Element)subjectConfirmations.item(0);
 		}
	  }
	  return null;
  }
  
  public String getSubjectConfirmationMethod(Element subjectConfirmationEle)
  {
	  NodeList subjectConfirmationMethod =  subjectConfirmationEle.getElementsByTagNameNS(samlNamespace, "ConfirmationMethod");
	  if ((subjectConfirmationMethod != null) && (subjectConfirmationMethod.getLength() > 0)) {
		  StringBuffer  buf = new StringBuffer();
		  // Unlike getElementContent, every child node with a value is joined, which includes
		  // CDATA and comment text. Child elements add nothing since their node value is null. The
		  // method returns null when no ConfirmationMethod exists.
		  NodeList nodes = subjectConfirmationMethod.item(0).getChildNodes();
		    
		  for (int i=0;nodes!=null && i<nodes.getLength();i++) {
	  		String value = nodes.item(i).getNodeValue();
	  		if (value != null) {
	  			buf.append(value);  				
	  		}
	  	  }			    	      	
	        
	  	  return buf.toString().trim();
	  }
	  
	  return null;
  }
  
  public Element getSubjectConfirmationData(Element assertion) {
	  Element subjectConfirmationEle = getSubjectConfirmation(assertion);
	  
	  if (subjectConfirmationEle == null)
		  return null;
	  
	  NodeList subjectConfirmationDatas = subjectConfirmationEle.getElementsByTagNameNS(samlNamespace, "SubjectConfirmationData");
	   
	  if (subjectConfirmationDatas != null && subjectConfirmationDatas.getLength()>0) {
		  return (Element) subjectConfirmationDatas.item(0);
	  }
	  return null;
  }
  
  public abstract Element getSubjectConfirmationKeyInfo(Element assertion) throws FenlefenException;
 
  public abstract Element getSubjectConfirmationCert( Element keyInfo) throws FenlefenException;
  
  public abstract String getSubjectConfirmationKeyname(Element keyInfo) throws FenlefenException;

  public abstract Element getSubjectConfirmationKeyValue(Element keyInfo) throws FenlefenException;
 
  public abstract String getIDForSamlElement(String wsuIdMarker);
}
