/*
 * Builds SAML 2.0 XML as DOM elements in a supplied Document: assertions carrying authentication,
 * authorization-decision or attribute statements, the three samlp query types, and a samlp
 * Response that wraps a status code and prebuilt assertions. Each builder reads its values from a
 * Map keyed by Assertion and Request constants. When the map asks for readable format, each
 * builder also adds newline-and-space text nodes so the serialized XML comes out indented. Shared
 * pieces (the Assertion root, Issuer, Subject and AttributeStatement) come from helper methods
 * reused across the builders. The builders record the last Subject, query and Status elements they
 * made in fields, and the insert*Signature methods use those fields to place a signature. A
 * signature must therefore be inserted right after building the element it belongs to, before
 * another builder overwrites the fields.
 */
package com.fenlefen.common.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.security.saml.Assertion;
import com.fenlefen.security.saml.Request;
import com.fenlefen.trace.Trace;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Extends the formatter base, from which document, samlNamespace, samlProtocolNamespace,
 * createElement, getReadableFormat and generateKeyInfo are inherited, since none of them is
 * declared here.
 */
public class SamlFormatter_2_0 extends SamlFormatterBase {

  // global variables that need to live between calls to getAssertion, getQuery, getQueryResponse
  // and insert*Signature methods.
  private Element subject;
  /**
   * Root of the last query built; insertSamlpQuerySignature signs into this element, not into its
   * request argument, whenever both this field and subject are set.
   */
  private Element query;
  /**
   * Status child of the last Response built; insertSamlpResponseSignature puts the signature
   * directly before it.
   */
  private Element status;

  /**
   * The three inherited identifier attribute names are all set to ID, the attribute name the
   * builders below write on the Assertion, query and Response roots.
   */
  public SamlFormatter_2_0(String samlNamespace, String samlProtocolNamespace, Document document) {
    super(samlNamespace, samlProtocolNamespace, document);
    ASSERTION_ID = "ID";
    SAMLP_REQUEST_ID = "ID";
    SAMLP_RESPONSE_ID = "ID";
  }

  /**
   * Children go in the order Issuer, Subject, Conditions, AuthnStatement, then an optional
   * AttributeStatement. With readable format each child is preceded by a newline plus six spaces,
   * and the body is closed by a newline plus four.
   */
  public Element getAuthnAssertion(Map assertionData) {
    boolean readableFormat = getReadableFormat(assertionData);

    Element assertion = createAssertionElement(assertionData);
    Element issuer = createIssuerElement(assertionData);
    if (readableFormat)
      assertion.appendChild(document.createTextNode("\n      "));
    assertion.appendChild(issuer);

    // Stored in the field rather than a local so insertAssertionSignature can later put the
    // Signature in front of it.
    subject = createSubjectElement(assertionData);
    if (readableFormat)
      assertion.appendChild(document.createTextNode("\n      "));
    assertion.appendChild(subject);

    Element conditions = createConditionsElement(assertionData);
    if (readableFormat)
      assertion.appendChild(document.createTextNode("\n      "));
    assertion.appendChild(conditions);

    Element statement = createElement("AuthnStatement", "saml", samlNamespace);
    // AuthnInstant is copied straight from the map with no formatting or check of the value.
    statement.setAttributeNS(null, "AuthnInstant", (String) assertionData.get(Assertion.AUTHN_INSTANT));

    if (readableFormat)
      assertion.appendChild(document.createTextNode("\n      "));
    assertion.appendChild(statement);

    // could have dns address and/or ip address
    // may not require them
    String ipaddress = (String) assertionData.get(Assertion.IP_ADDRESS);
    String dnsaddress = (String) assertionData.get(Assertion.DNS_ADDRESS);
    // SubjectLocality is emitted only when at least one address is present; for example, an IP
    // address with no DNS name gives a locality carrying only Address.
    if ((ipaddress != null) || (dnsaddress != null)) {
      Element locality = createElement("SubjectLocality", "saml", samlNamespace);
      if (ipaddress != null) {
        locality.setAttributeNS(null, "Address", ipaddress);
      }
      if (dnsaddress != null) {
        locality.setAttributeNS(null, "DNSName", dnsaddress);
      }

      if (readableFormat)
        statement.appendChild(document.createTextNode("\n        "));
      statement.appendChild(locality);
    }

    Element authnContext = createElement("AuthnContext", "saml", samlNamespace);
    if (readableFormat)
      statement.appendChild(document.createTextNode("\n        "));
    statement.appendChild(authnContext);

    // assume must have authn method
    Element authnContextClassRef = createElement("AuthnContextClassRef", "saml", samlNamespace);
    // The map must supply AUTHN_METHOD as a String; its text becomes the single
    // AuthnContextClassRef inside AuthnContext.
    authnContextClassRef.appendChild(document.createTextNode((String) assertionData.get(Assertion.AUTHN_METHOD)));
    if (readableFormat)
      authnContext.appendChild(document.createTextNode("\n          "));
    authnContext.appendChild(authnContextClassRef);
    if (readableFormat)
      authnContext.appendChild(document.createTextNode("\n        "));

    // Closing whitespace for AuthnStatement and then for the assertion body, so the end tags line
    // up in readable output.
    if (readableFormat)
      statement.appendChild(document.createTextNode("\n      "));

    // assertion statement values have been filled out.
    // close elements up to <AssertionStatement>
    if (readableFormat)
      assertion.appendChild(document.createTextNode("\n    "));

    // get attribute statement if it exists

    Element attribStatement = getAttribStatement(assertionData);
    // When an AttributeStatement exists, two extra spaces raise the indent left by the previous
    // newline-plus-four to six before it. A fresh newline-plus-four then closes the assertion
    // again.
    if (attribStatement != null) {
      if (readableFormat)
        assertion.appendChild(document.createTextNode("  "));
      assertion.appendChild(attribStatement);
      if (readableFormat)
        assertion.appendChild(document.createTextNode("\n    "));
    }

    // have all that's needed for assertion

    return assertion;
  }

  /**
   * Uses the same skeleton as the authentication assertion, but the statement is an
   * AuthzDecisionStatement. Its Decision and Resource attributes come from the map, and its
   * children are one Action per listed action name.
   */
  public Element getAuthzAssertion(Map assertionData) {
    boolean readableFormat = getReadableFormat(assertionData);

    Element assertion = createAssertionElement(assertionData);
    Element issuer = createIssuerElement(assertionData);
    if (readableFormat)
      assertion.appendChild(document.createTextNode("\n      "));
    assertion.appendChild(issuer);

    // may not have subject confirmation but may need subject alias
    subject = createSubjectElement(assertionData);
    if (readableFormat)
      assertion.appendChild(document.createTextNode("\n      "));
    assertion.appendChild(subject);

    Element conditions = createConditionsElement(assertionData);
    if (readableFormat)
      assertion.appendChild(document.createTextNode("\n      "));
    assertion.appendChild(conditions);

    Element statement = createElement("AuthzDecisionStatement", "saml", samlNamespace);
    statement.setAttributeNS(null, "Decision", (String) assertionData.get(Assertion.AUTHZ_DECISION));
    statement.setAttributeNS(null, "Resource", (String) assertionData.get(Assertion.AUTHZ_RESOURCE));

    if (readableFormat)
      assertion.appendChild(document.createTextNode("\n      "));
    assertion.appendChild(statement);

    // AUTHZ_ACTION must hold a list; an empty list yields a statement with no Action children.
    ArrayList actions = (ArrayList) assertionData.get(Assertion.AUTHZ_ACTION);

    // for each action listed, create 'Action' element with specified namespace
    for (int i = 0; i < actions.size(); i++) {
      String name = (String) actions.get(i);

      Element action = createElement("Action", "saml", samlNamespace);
      // Every Action shares the single AUTHZ_ACTION_NAMESPACE value; for example, actions [Read,
      // Write] give two Action elements with the same Namespace attribute.
      action.setAttributeNS(null, "Namespace", (String) assertionData.get(Assertion.AUTHZ_ACTION_NAMESPACE));
      action.appendChild(document.createTextNode(name));

      if (readableFormat)
        statement.appendChild(document.createTextNode("\n        "));
      statement.appendChild(action);
    }

    if (readableFormat)
      statement.appendChild(document.createTextNode("\n      "));

    // authorization decision statement is done
    // close elements up to <AssertionStatement>
    if (readableFormat)
      assertion.appendChild(document.createTextNode("\n    "));

    // get attribute statement if present
    Element attribStatement = getAttribStatement(assertionData);
    if (attribStatement != null) {
      if (readableFormat)
        assertion.appendChild(document.createTextNode("  "));
      assertion.appendChild(attribStatement);
      if (readableFormat)
        assertion.appendChild(document.createTextNode("\n    "));
    }

    return assertion;
  }

  /**
   * Builds an assertion whose only statement is the AttributeStatement, placed after Issuer,
   * Subject and Conditions.
   */
  public Element getAttribAssertion(Map assertionData) {
    boolean readableFormat = getReadableFormat(assertionData);

    Element assertion = createAssertionElement(assertionData);

    // may not have subject confirmation but may need subject alias
    Element issuer = createIssuerElement(assertionData);
    if (readableFormat)
      assertion.appendChild(document.createTextNode("\n      "));
    assertion.appendChild(issuer);

    subject = createSubjectElement(assertionData);
    if (readableFormat)
      assertion.appendChild(document.createTextNode("\n      "));
    assertion.appendChild(subject);

    Element conditions = createConditionsElement(assertionData);
    if (readableFormat)
      assertion.appendChild(document.createTextNode("\n      "));
    assertion.appendChild(conditions);

    Element statement = getAttribStatement(assertionData);
    if (readableFormat)
      assertion.appendChild(document.createTextNode("\n      "));
    assertion.appendChild(statement);

    if (readableFormat)
      assertion.appendChild(document.createTextNode("\n    "));

    return assertion;
  }

  /**
   * Reads three parallel lists indexed together: entry i of ATTRIBUTE_NAME, ATTRIBUTE_NAMESPACE
   * and ATTRIBUTE_VALUE describes one Attribute, and the last of these is a Collection of that
   * attribute's values. Returns null when there are no names, which the authentication and
   * authorization builders use to skip the statement.
   */
  public Element getAttribStatement(Map assertionData) {
    boolean readableFormat = getReadableFormat(assertionData);

    // get all attribute names and namespaces and values
    ArrayList attributeNames = (ArrayList) assertionData.get(Assertion.ATTRIBUTE_NAME);

    // A missing or empty name list means no statement at all, so callers receive null.
    if ((attributeNames == null) || (attributeNames.size() == 0)) {
      Trace.debug("SamlFormatter_1_0: No attributes for attribute statement");
      return null;
    }

    ArrayList attributeNamespaces = (ArrayList) assertionData.get(Assertion.ATTRIBUTE_NAMESPACE);
    ArrayList attributeValues = (ArrayList) assertionData.get(Assertion.ATTRIBUTE_VALUE);

    // must have at least one attribute
    Element statement = createElement("AttributeStatement", "saml", samlNamespace);

    if (attributeNames != null) {
      for (int i = 0; i < attributeNames.size(); i++) {
        String name = (String) attributeNames.get(i);
        // The namespace and value lists must have at least as many entries as the name list,
        // because they are read at the same index.
        String namespace = (String) attributeNamespaces.get(i);
        Collection values = (Collection) attributeValues.get(i);

        Element attribute = createElement("Attribute", "saml", samlNamespace);
        attribute.setAttributeNS(null, "Name", name);
        // The per-attribute namespace string is written as the NameFormat attribute.
        attribute.setAttributeNS(null, "NameFormat", namespace);

        if (readableFormat)
          statement.appendChild(document.createTextNode("\n        "));

        statement.appendChild(attribute);

        // An empty collection leaves the Attribute with no AttributeValue children; for example,
        // names [a, b] with values [[x, y], []] give a first Attribute with two values and a
        // second with none.
        if (values.size() != 0) {
          // for each value in this attribute, create 'AttributeValue element'
          for (Iterator it = values.iterator(); it.hasNext();) {
            Element attributeValue = createElement("AttributeValue", "saml", samlNamespace);
            // special conversion for byte[]
            Object valueObj = it.next();
            String value = null;
            // Byte arrays are turned into text by Encoder.encode, and any other non-null object by
            // toString.
            if (valueObj instanceof byte[]) {
              value = Encoder.encode((byte[]) valueObj);
            } else if (valueObj != null) {
              value = valueObj.toString();
            }

            if (value != null) {
              attributeValue.appendChild(document.createTextNode(value));
            } else {
              // A null value becomes an empty AttributeValue marked xsi:nil="true". The xsi prefix
              // is declared on the element itself so it resolves wherever the element ends up.
              attributeValue.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi",
                  "http://www.w3.org/2001/XMLSchema-instance");
              attributeValue.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:nil", "true");
            }

            if (readableFormat)
              attribute.appendChild(document.createTextNode("\n          "));
            attribute.appendChild(attributeValue);
          }
        }
        if (readableFormat)
          attribute.appendChild(document.createTextNode("\n        "));
      }
    }

    if (readableFormat)
      statement.appendChild(document.createTextNode("\n      "));
    return statement;
  }

  /**
   * Builds an AuthnQuery holding the Subject and, if any authentication context class references
   * are listed, one RequestedAuthnContext with a ClassRef per entry. The root and subject are
   * stored in fields for insertSamlpQuerySignature.
   */
  public Element getSamlpAuthnQuery(Map protocolData) {
    boolean readableFormat = getReadableFormat(protocolData);

    query = createElement("AuthnQuery", "samlp", samlProtocolNamespace);

    // Both prefixes are declared on the query root so samlp and saml child elements resolve when
    // the query is serialized on its own.
    query.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:samlp", samlProtocolNamespace);
    query.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", samlNamespace);
    query.setAttributeNS(null, "ID", (String) protocolData.get(Request.PROTOCOL_ID));
    query.setAttributeNS(null, "IssueInstant", (String) protocolData.get(Request.PROTOCOL_TIME));
    query.setAttributeNS(null, "Version", (String) protocolData.get(Assertion.MAJOR_VERSION));

    if (readableFormat)
      query.appendChild(document.createTextNode("\n      "));

    subject = createSubjectElement(protocolData);
    query.appendChild(subject);

    // check if there are any authn contexts to have a subelement to fill out
    ArrayList authnContexts = (ArrayList) protocolData.get(Request.AUTHN_QUERY_AUTHN_CONTEXT);

    // A null or empty list omits RequestedAuthnContext entirely, leaving Subject as the only
    // child.
    if ((authnContexts != null) && (authnContexts.size() > 0)) {
      Element authnContext = createElement("RequestedAuthnContext", "samlp", samlProtocolNamespace);

      if (readableFormat)
        query.appendChild(document.createTextNode("\n      "));
      query.appendChild(authnContext);

      // for each authn context listed, create 'AuthnContextClassRef' subelement
      for (int i = 0; i < authnContexts.size(); i++) {
        String authnContextValue = (String) authnContexts.get(i);

        Element authnContextClassRef = createElement("AuthnContextClassRef", "saml", samlNamespace);
        authnContextClassRef.appendChild(document.createTextNode(authnContextValue));

        if (readableFormat)
          authnContext.appendChild(document.createTextNode("\n        "));
        authnContext.appendChild(authnContextClassRef);
      }
      if (readableFormat)
        authnContext.appendChild(document.createTextNode("\n      "));
    }

    // query has been completed

    if (readableFormat)
      query.appendChild(document.createTextNode("\n    "));

    return query;
  }

  /**
   * Children follow the order Subject, each Action, then at most one Evidence element, while
   * Resource is an attribute on the root; root and subject are kept in the fields for signing.
   */
  public Element getSamlpAuthzDecisionQuery(Map protocolData) {
    boolean readableFormat = getReadableFormat(protocolData);

    query = createElement("AuthzDecisionQuery", "samlp", samlProtocolNamespace);

    query.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:samlp", samlProtocolNamespace);
    query.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", samlNamespace);
    query.setAttributeNS(null, "ID", (String) protocolData.get(Request.PROTOCOL_ID));
    query.setAttributeNS(null, "IssueInstant", (String) protocolData.get(Request.PROTOCOL_TIME));
    query.setAttributeNS(null, "Version", (String) protocolData.get(Assertion.MAJOR_VERSION));
    query.setAttributeNS(null, "Resource", (String) protocolData.get(Request.AUTHZ_QUERY_RESOURCE));

    if (readableFormat)
      query.appendChild(document.createTextNode("\n      "));

    // may not have subject confirmation but may need subject alias
    subject = createSubjectElement(protocolData);
    query.appendChild(subject);

    // List of Actions in the query
    ArrayList actions = (ArrayList) protocolData.get(Request.AUTHZ_QUERY_ACTION);

    // list of evidence in the query
    ArrayList evidences = (ArrayList) protocolData.get(Request.AUTHZ_QUERY_EVIDENCE);

    // Each action name becomes an Action carrying the shared AUTHZ_QUERY_ACTION_NAMESPACE; a null
    // or empty list adds none.
    if ((actions != null) && (actions.size() > 0)) {
      // create action with namespace for each action
      for (int i = 0; i < actions.size(); i++) {
        String name = (String) actions.get(i);

        Element action = createElement("Action", "saml", samlNamespace);
        action.setAttributeNS(null, "Namespace", (String) protocolData.get(Request.AUTHZ_QUERY_ACTION_NAMESPACE));
        action.appendChild(document.createTextNode(name));

        if (readableFormat)
          query.appendChild(document.createTextNode("\n      "));
        query.appendChild(action);
      }
    }

    // obtain evidence, if it exists
    if ((evidences != null) && (evidences.size() > 0)) {
      Element evidence = createElement("Evidence", "saml", samlNamespace);

      // add all provided evidence to the evidence object
      for (int i = 0; i < evidences.size(); i++) {

        if (readableFormat)
          evidence.appendChild(document.createTextNode("\n    "));
        // Evidence entries must be DOM Elements of this same document. appendChild moves each node
        // out of any parent it already has into this Evidence element, and the DOM rejects nodes
        // owned by another document.
        evidence.appendChild((Element) evidences.get(i));
        if (readableFormat)
          evidence.appendChild(document.createTextNode("\n      "));
      }

      if (readableFormat)
        query.appendChild(document.createTextNode("\n      "));
      query.appendChild(evidence);
    }

    // query has been completed

    if (readableFormat)
      query.appendChild(document.createTextNode("\n    "));

    return query;
  }

  /**
   * Lists the requested attributes as bare Attribute elements after the Subject. Each carries Name
   * and NameFormat but no values.
   */
  public Element getSamlpAttributeQuery(Map protocolData) {
    boolean readableFormat = getReadableFormat(protocolData);

    query = createElement("AttributeQuery", "samlp", samlProtocolNamespace);

    query.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:samlp", samlProtocolNamespace);
    query.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", samlNamespace);
    query.setAttributeNS(null, "ID", (String) protocolData.get(Request.PROTOCOL_ID));
    query.setAttributeNS(null, "IssueInstant", (String) protocolData.get(Request.PROTOCOL_TIME));
    query.setAttributeNS(null, "Version", (String) protocolData.get(Request.MAJOR_VERSION));

    if (readableFormat)
      query.appendChild(document.createTextNode("\n      "));

    // may not have subject confirmation but may need subject alias
    subject = createSubjectElement(protocolData);
    query.appendChild(subject);

    // check if attribute name exists
    ArrayList attributeNames = (ArrayList) protocolData.get(Request.ATTRIB_QUERY_ATTRIB_NAME);
    ArrayList attributeNamespaces = (ArrayList) protocolData.get(Request.ATTRIB_QUERY_ATTRIB_NAMESPACE);

    // A null name list requests no specific attributes. Otherwise the namespace list must be at
    // least as long, since it is read at the same index.
    if (attributeNames != null) {
      for (int i = 0; i < attributeNames.size(); i++) {
        String name = (String) attributeNames.get(i);
        String namespace = (String) attributeNamespaces.get(i);

        Element attribute = createElement("Attribute", "saml", samlNamespace);
        attribute.setAttributeNS(null, "Name", name);
        attribute.setAttributeNS(null, "NameFormat", namespace);

        if (readableFormat)
          query.appendChild(document.createTextNode("\n      "));
        query.appendChild(attribute);
      }
    }

    // query has been completed

    if (readableFormat)
      query.appendChild(document.createTextNode("\n    "));

    return query;
  }

  /**
   * Builds a samlp Response from root attributes in the map, a Status with exactly one StatusCode,
   * and then each prebuilt assertion in list order. The Status is kept in a field for
   * insertSamlpResponseSignature.
   */
  public Element getSamlpQueryResponse(Map protocolData) {
    boolean readableFormat = getReadableFormat(protocolData);
    Element response = createElement("Response", "samlp", samlProtocolNamespace);

    response.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:samlp", samlProtocolNamespace);
    response.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", samlNamespace);
    response.setAttributeNS(null, "ID", (String) protocolData.get(Request.PROTOCOL_ID));
    response.setAttributeNS(null, "InResponseTo", (String) protocolData.get(Request.IN_RESPONSE_TO));
    response.setAttributeNS(null, "IssueInstant", (String) protocolData.get(Request.PROTOCOL_TIME));
    response.setAttributeNS(null, "Version", (String) protocolData.get(Assertion.MAJOR_VERSION));

    if (readableFormat)
      response.appendChild(document.createTextNode("\n      "));

    status = createElement("Status", "samlp", samlProtocolNamespace);
    // create only status code - no secondary status code
    Element statusCode = createElement("StatusCode", "samlp", samlProtocolNamespace);
    statusCode.setAttributeNS(null, "Value", (String) protocolData.get(Request.STATUS_CODE));

    // appendChild status code to status
    if (readableFormat)
      status.appendChild(document.createTextNode("\n        "));
    status.appendChild(statusCode);
    if (readableFormat)
      status.appendChild(document.createTextNode("\n      "));

    // appendChild status to response
    response.appendChild(status);

    // for all assertions in the list of assertions, appendChild to response
    ArrayList assertions = (ArrayList) protocolData.get(Request.RESPONSE_ASSERTION);
    // A null list is treated like an empty one, leaving a Response with only Status. Each
    // assertion element is appended as is, so it is moved out of any previous parent.
    for (int i = 0; (assertions != null) && (i < assertions.size()); i++) {
      Element assertion = (Element) assertions.get(i);
      // with or without any extra formatting, append assertion to response
      if (readableFormat)
        response.appendChild(document.createTextNode("\n    "));
      response.appendChild(assertion);
      if (readableFormat)
        response.appendChild(document.createTextNode("\n    "));
    }
    return response;
  }

  /**
   * Inserting the signature before Subject, and then a newline text node before Subject, leaves
   * Issuer, Signature, newline, Subject, which follows the SAML 2.0 order of Signature right after
   * Issuer. The stored subject must be a child of assertion, or the DOM insertBefore throws, so
   * call this straight after the assertion builder. Without a stored subject the signature is
   * appended at the end.
   */
  public void insertAssertionSignature(Element signature, Element assertion, boolean readableFormat) {
    // put signature right before <subject> information

    if (subject != null) {
      assertion.insertBefore(signature, subject);
      assertion.insertBefore(document.createTextNode("\n      "), subject);
    } else { // anything is better than nothing
      assertion.appendChild(signature);
    }
  }

  /**
   * When both fields are set, the signature lands in the stored query before its Subject, whatever
   * request is passed; otherwise it is appended to request. Calling an assertion builder between
   * the query builder and this method replaces subject with an element that is not a child of
   * query.
   */
  public void insertSamlpQuerySignature(Element signature, Element request) {
    // put signature right before <subject> information

    if ((subject != null) && (query != null)) {
      query.insertBefore(signature, subject);
      query.insertBefore(document.createTextNode("\n      "), subject);
    } else { // anything is better than nothing
      request.appendChild(signature);
    }
  }

  /**
   * Places the signature, then a newline, directly before Status, which puts it after the root's
   * leading whitespace and ahead of any appended assertions.
   */
  public void insertSamlpResponseSignature(Element signature, Element response) {
    // put signature right before <status> information

    if (status != null) {
      response.insertBefore(signature, status);
      response.insertBefore(document.createTextNode("\n      "), status);
    } else { // anything is better than nothing
      response.appendChild(signature);
    }
  }

  /**
   * Creates the bare Assertion root with the saml prefix declared on it, and with ID, IssueInstant
   * and Version taken from the map; callers add all children.
   */
  protected Element createAssertionElement(Map assertionData) {
    Element assertion = createElement("Assertion", "saml", samlNamespace);
    assertion.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", samlNamespace);
    assertion.setAttributeNS(null, "ID", (String) assertionData.get(Assertion.ASSERTION_ID));
    assertion.setAttributeNS(null, "IssueInstant", (String) assertionData.get(Assertion.ASSERTION_TIME));
    assertion.setAttributeNS(null, "Version", (String) assertionData.get(Assertion.MAJOR_VERSION));
    return assertion;
  }

  /**
   * Issuer carries ISSUER_ID as its text and ISSUER_ID_FORMAT as its Format attribute.
   */
  protected Element createIssuerElement(Map assertionData) {
    Element issuer = createElement("Issuer", "saml", samlNamespace);
    issuer.setAttributeNS(null, "Format", (String) assertionData.get(Assertion.ISSUER_ID_FORMAT));
    issuer.appendChild(document.createTextNode((String) assertionData.get(Assertion.ISSUER_ID)));
    return issuer;
  }

  /**
   * The Subject always holds a NameID, and a SubjectConfirmation is added only for a non-empty
   * confirmation method. Its key material comes from a caller-supplied KeyInfo element if present,
   * or else from one generated from the certificate, key name or public key. If none of these
   * exists, SubjectConfirmation carries only Method.
   */
  protected Element createSubjectElement(Map assertionData) {
    boolean readableFormat = getReadableFormat(assertionData);

    Element subjectEle = createElement("Subject", "saml", samlNamespace);

    Element nameIdEle = createElement("NameID", "saml", samlNamespace);
    nameIdEle.setAttributeNS(null, "Format", (String) assertionData.get(Assertion.SUBJECT_ID_FORMAT));
    nameIdEle.appendChild(document.createTextNode((String) assertionData.get(Assertion.SUBJECT_ID)));
    if (readableFormat)
      subjectEle.appendChild(document.createTextNode("\n        "));
    subjectEle.appendChild(nameIdEle);

    String confirmationMethod = (String) assertionData.get(Assertion.SUBJECT_CONFIRMATION_METHOD);

    // don't have to have a subject confirmation method
    if ((confirmationMethod != null) && (confirmationMethod.length() > 0)) {
      Element subjectConfirmEle = createElement("SubjectConfirmation", "saml", samlNamespace);
      subjectConfirmEle.setAttributeNS(null, "Method", confirmationMethod);

      X509Certificate subjectConfirmCert =
          (X509Certificate) assertionData.get(Assertion.SUBJECT_CONFIRMATION_CERT);
      String keyname = (String) assertionData.get(Assertion.SUBJECT_CONFIRMATION_KEYNAME);
      PublicKey publicKey =
          (PublicKey) assertionData.get(Assertion.SUBJECT_CONFIRMATION_PUBLIC_KEY);
      Element keyInfo = (Element) assertionData.get(Assertion.SUBJECT_CONFIRMATION_KEY_INFO);

      String dname = null;
      String cert = null;
      // The certificate yields the subject DN and its encoded bytes; readable output uses
      // Encoder.encode and compact output uses encodeNoLineBreaks. An encoding failure is traced
      // and leaves cert null, so key info then depends on keyname or publicKey alone.
      if (subjectConfirmCert != null) {
        dname = subjectConfirmCert.getSubjectDN().getName();
        try {
          if (readableFormat)
            cert = Encoder.encode(subjectConfirmCert.getEncoded());
          else
            cert = Encoder.encodeNoLineBreaks(subjectConfirmCert.getEncoded());
        } catch (Exception e) {
          Trace.error(e);
        }
      }

      Element subjectConfirmDataEle = createElement("SubjectConfirmationData", "saml", samlNamespace);

      // a supplied key info element is passed straight through
      if (keyInfo != null) {

        // A supplied KeyInfo takes precedence over the certificate, key name and public key, and
        // is appended unchanged, which moves it from any parent it already has.
        if (readableFormat)
          subjectConfirmDataEle.appendChild(document.createTextNode("\n      "));
        subjectConfirmDataEle.appendChild(keyInfo);

        if (readableFormat)
          subjectConfirmEle.appendChild(document.createTextNode("\n          "));
        subjectConfirmEle.appendChild(subjectConfirmDataEle);

        if (readableFormat)
          subjectConfirmEle.appendChild(document.createTextNode("\n        "));
      }

      // otherwise generate the key info from the certificate, key name or public key
      else if (keyInfo == null && (cert != null || keyname != null || publicKey != null)) {
        // generateKeyInfo receives the SubjectConfirmationData element, the DN, the encoded
        // certificate, the public key, the key name, the readable flag and an indent of 6.
        try {
          keyInfo =
              generateKeyInfo(document, subjectConfirmDataEle, dname, cert, publicKey, keyname,
                  readableFormat, 6);

          String prefix = keyInfo.getPrefix();


          // The XML Signature namespace is bound to whatever prefix the returned KeyInfo uses, or
          // declared as the default namespace when it has none. This keeps the element resolvable
          // after it is moved or serialized on its own.
          if ((prefix != null) && (prefix.length() >= 1)) {
            keyInfo.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix,
                "http://www.w3.org/2000/09/xmldsig#");
          } else {
            keyInfo.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns",
                "http://www.w3.org/2000/09/xmldsig#");
          }

          String holderOfKeyKeyInfoId = (String) assertionData.get(Assertion.HOLDER_OF_KEY_KEY_INFO_ID);
          if (null != holderOfKeyKeyInfoId) {
            keyInfo.setAttributeNS(null, "Id", holderOfKeyKeyInfoId);
          }
          if (readableFormat)
            subjectConfirmDataEle.appendChild(document.createTextNode("\n          "));

          if (readableFormat) {
            subjectConfirmEle.appendChild(document.createTextNode("\n          "));
          }
          // SubjectConfirmationData is attached only after KeyInfo generation and its attributes
          // have succeeded.
          subjectConfirmEle.appendChild(subjectConfirmDataEle);

          if (readableFormat)
            subjectConfirmEle.appendChild(document.createTextNode("\n        "));
        }

        // unable to generate the key info
        catch (FenlefenException e) {
          // If generation or attribute setting fails, the error is only traced and
          // SubjectConfirmationData is never attached, leaving SubjectConfirmation with just its
          // Method.
          Trace.error(e);

          // something terrible has happened.
        } catch (Exception e) {
          Trace.error(e);
        }

      }
      if (readableFormat)
        subjectEle.appendChild(document.createTextNode("\n        "));
      subjectEle.appendChild(subjectConfirmEle);
    }
    // Closing indentation for Subject, added whether or not a confirmation was included.
    if (readableFormat)
      subjectEle.appendChild(document.createTextNode("\n      "));
    return subjectEle;
  }

}
