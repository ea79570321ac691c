package com.fenlefen.common.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.security.saml.Assertion;
import com.fenlefen.security.sig.TemplateKeyValue;
import com.fenlefen.security.sig.TemplateKeyValueFactory;
import com.fenlefen.trace.Trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.PublicKey;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This abstract class defines methods for creating the various types of QUERIES and RESPONSES that might look like this, depending on the specification version.
 * In all cases, the methods should return null on error, unless otherwise indicated.
*/
public abstract class SamlFormatterBase
{
    //Provide just 60 spaces, for creating text blocks.
    private static final String BLANK_SPACE = "                                                            ";

    /**
     * Namespace URIs for the saml and samlp prefixes, fixed by the constructor;
     * createConditionsElement uses samlNamespace.
     */
    protected String samlNamespace;
    protected String samlProtocolNamespace;
    protected Document document;
    /**
     * Field names for the ID attributes, returned by the getters below. This class never assigns
     * them, so they stay null unless a subclass sets them.
     */
    protected String ASSERTION_ID, SAMLP_REQUEST_ID, SAMLP_RESPONSE_ID;

    public SamlFormatterBase(String samlNamespace, String samlProtocolNamespace, Document document)
    {
        this.samlNamespace = samlNamespace;
        this.samlProtocolNamespace = samlProtocolNamespace;
        // document may be null here; element creation then returns null until setDocument supplies
        // one.
        this.document = document;
    }

    public void setDocument(Document document)
    {
        // Elements created after this call belong to the new document. Elements built earlier
        // still belong to the old one, and DOM rejects appending them to the new one unless they
        // are imported first.
        this.document = document;
    }

    /**
     * Create an AuthenticationStatement like this (for Saml 1.0/1.1):

    <saml:Assertion
        AssertionID="dfgfxuzhgmkxawyzxuuuaenv"
        Issuer="" (actually, the AssertionConsumerURL)
        IssueInstant="2002-06-19T17:03:44.000000Z"
        MajorVersion="1" MinorVersion="0">
        <saml:Conditions
            NotBefore="2002-06-19T17:03:44.000000Z"
            NotOnOrAfter="2002-06-19T17:08:44.000000Z">
            <saml:AudienceRestrictionCondition>
                <saml:Audience>
                   The AssertionConsumerURL (perhaps minus the port).
                </saml:Audience>
            </saml:AudienceRestrictionCondition>
        </saml:Conditions>
        <saml:AuthenticationStatement
            AuthenticationInstant="2002-06-19T17:03:44.000000Z"
            AuthenticationMethod="urn:oasis:names:tc:SAML:1.0:am:password">
            <saml:Subject>
                <saml:NameIdentifier
                    Format="urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress">
                    The subject name.
                </saml:NameIdentifier>
            </saml:Subject>
        </saml:AuthenticationStatement>
    </saml:Assertion>

     * @param assertionData Map containing all the required elements (array of strings),
     * indexed by TOP-NODE, SUBJECT-NAME-NODE,  ISSUER, RECIPIENT, AUTHN-METHOD,
     * HOLDER_OF_KEY<p>
     * @return The AuthenticationStatement, with Saml namespace tags.
    */
    public abstract Element getAuthnAssertion(Map assertionData);

    /**
     * Create an Authorization Statement like this (for Saml 1.0/1.1):

    <saml:Assertion
      AssertionID="dfgfxuzhgmkxawyzxuuuaenv"
      Issuer=""  (actually, the AssertionConsumerURL)
      IssueInstant="2002-06-19T17:03:44.000000Z"
      MajorVersion="1" MinorVersion="0">
      <saml:Conditions
        NotBefore="2002-06-19T17:03:44.000000Z"
        NotOnOrAfter="2002-06-19T17:08:44.000000Z">
        <saml:AudienceRestrictionCondition>
          <saml:Audience>
            The AssertionConsumerURL (perhaps minus the port).
          </saml:Audience>
        </saml:AudienceRestrictionCondition>
      </saml:Conditions>
      <saml:AuthorizationDecisionStatement
        Decision="Permit" (or "Deny", or "Indeterminate")
        Resource="(resource URL)">
        <saml:Subject>
          <saml:NameIdentifier
            Format="urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress">
            The subject name.
          </saml:NameIdentifier>
        </saml:Subject>
        <saml:Action
          Namespace="urn:oasis:names:tc:SAML:1.0:action:rwedc">
          Read
        </saml:Action>
      </saml:AuthorizationDecisionStatement>
    </saml:Assertion>

    * @param assertionData Map containing all the required elements (array of strings),
     * indexed by TOP-NODE,
     * SUBJECT-NAME-NODE,  ISSUER,
     * RECIPIENT, AUTHDECISION-DECISION-STRING,
     * AUTHDECISION-RESOURCE-STRING, AUTHDECISION-ACTION-STRING,
     * AUTHDECISION-EVIDENCE-ASSERTION, HOLDER_OF_KEY<p>
     * <p>
     * @return An AuthorizationDecisionStatement, with Saml namespace tags.
    */
    public abstract Element getAuthzAssertion(Map assertionData);


    /**
     * Create an Attribute Assertion like this (for Saml 1.0/1.1):

    <saml:Assertion
      AssertionID="dfgfxuzhgmkxawyzxuuuaenv"
      Issuer=""  (actually, the AssertionConsumerURL)
      IssueInstant="2002-06-19T17:03:44.000000Z"
      MajorVersion="1" MinorVersion="0">
      <saml:Conditions
        NotBefore="2002-06-19T17:03:44.000000Z"
        NotOnOrAfter="2002-06-19T17:08:44.000000Z">
        <saml:AudienceRestrictionCondition>
          <saml:Audience>
            The AssertionConsumerURL (perhaps minus the port).
          </saml:Audience>
        </saml:AudienceRestrictionCondition>
      </saml:Conditions>
      <saml:AttributeStatement>
        <saml:Subject>
          <saml:NameIdentifier
            Format="urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress">
            The subject name.
          </saml:NameIdentifier>
        </saml:Subject>
        <saml:Attribute AttributeName="FirstName"
          AttributeNamespace="(attribute namespace)">
          <saml:AttributeValue>Mary</saml:AttributeValue>
        </saml:Attribute>
        <saml:Attribute AttributeName="LastName"
          AttributeNamespace="(attribute namespace)">
          <saml:AttributeValue>Smith</saml:AttributeValue>
        </saml:Attribute>
        <saml:Attribute AttributeName="AccountNumber"
          AttributeNamespace="(attribute namespace)">
          <saml:AttributeValue>12345</saml:AttributeValue>
        </saml:Attribute>
      </saml:AttributeStatement>
    </saml:Assertion>

     * @param assertionData Map containing these elements (arrays of strings),
     * indexed by:  TOP-NODE, SUBJECT-NAME-NODE,  ISSUER,
     * RECIPIENT, AUTHDECISION-DECISION-STRING, ATTR<i>n</i>
     * (where <I>n</I> is any number greater than 2,
     * Attribute names/values are handled with a counter starting at 0,
     * repeated as many times as necessary.)
     * ATTRIBUTES
     * <p>
     * @return The whole Attribute Assertion, with Saml namespace tags.
    */
    public abstract Element getAttribAssertion(Map assertionData);

    /**
     * Create the Attribute Statement portion.  It would look like this (for Saml 1.0/1.1):

    <saml:AttributeStatement>
      <saml:Subject>
        <saml:NameIdentifier
          Format="urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress">
          The subject name.
        </saml:NameIdentifier>
      </saml:Subject>
      <saml:Attribute AttributeName="FirstName"
        AttributeNamespace="(attribute namespace)">
        <saml:AttributeValue>Mary</saml:AttributeValue>
      </saml:Attribute>
      <saml:Attribute AttributeName="LastName"
        AttributeNamespace="(attribute namespace)">
        <saml:AttributeValue>Smith</saml:AttributeValue>
      </saml:Attribute>
      <saml:Attribute AttributeName="AccountNumber"
        AttributeNamespace="(attribute namespace)">
        <saml:AttributeValue>12345</saml:AttributeValue>
      </saml:Attribute>
    </saml:AttributeStatement>

      * @param assertionData Map containing these elements (arrays of strings),
      * indexed by:  TOP-NODE, SUBJECT-NAME-NODE,  ISSUER,
      * RECIPIENT, AUTHDECISION-DECISION-STRING, ATTR<i>n</i>
      * (where <I>n</I> is any number greater than 2,
      * Attribute names/values are handled with a counter starting at 0,
      * repeated as many times as necessary.)
     * @return The AttributeStatement, with Saml namespace tags.
    */
    public abstract Element getAttribStatement(Map assertionData);

    /**
     * Create an AuthenticationQuery like this (for Saml 1.0/1.1):

    <samlp:Request xmlns:samlp="urn:oasis:names:tc:SAML:1.0:protocol"
       MajorVersion="1" MinorVersion="0"
       RequestID="oaidkoaankomodnbnmdodllpehoacom"
       IssueInstant="2002-03-22T17:12:40.000000Z">
       <samlp:Query>
          <saml:AuthenticationQuery
             AuthenticationMethod=
               "urn:oasis:names:tc:SAML:1.0:am:password">
             <saml:Subject>
                <saml:NameIdentifier
                   Format="urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress">
                    The subject name.
                </saml:NameIdentifier>
             </saml:Subject>
             <saml:SubjectLocality IPAddress="10.0.0.1" DNSAddress="(DNS name)"/>
          </saml:AuthenticationQuery>
       </samlp:Query>
    </samlp:Request>

     * @param assertionData Map of these elements (arrays of strings),
     * indexed by:  TOP-NODE, SUBJECT-NAME-NODE,  ISSUER, RECIPIENT, AUTHN-IPADDR-TEXT,
     * AUTHN-DNS-TEXT<p>
     * @return The SAMLP AuthnStatement, with Samlp namespace tags.
    */
    public abstract Element getSamlpAuthnQuery(Map assertionData);

    /**
     * Create an AuthorizationDecisionQuery like this (for Saml 1.0/1.1):

    <samlp:Request xmlns:samlp="urn:oasis:names:tc:SAML:1.0:protocol"
       MajorVersion="1" MinorVersion="0"
       RequestID="abdkoaankomodnbnmdodllpehoacpm"
       IssueInstant="2002-03-22T17:12:40.000000Z">
       <samlp:Query>
          <saml:AuthorizationDecisionQuery
             Resource="(resource URL)">
             <saml:Subject>
                <saml:NameIdentifier
                   Format="urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress">
                    The subject name.
                </saml:NameIdentifier>
             </saml:Subject>
             <saml:Action Namespace="urn:oasis:names:tc:SAML:1.0:action:rwedc">
                <Read>
                </Read>
             </saml:Action>
             <saml:Evidence>
                <saml:Assertion
                   AssertionID="saiaksexoaistqjokwelakwjaleku"
                   Issuer="010.0.0.1"
                   IssueInstant="2002-06-19T17:00:00.000000Z"
                   MajorVersion="1" MinorVersion="0">
                   <saml:Conditions
                      NotBefore="2002-06-19T17:00:00.000000Z"
                      NotOnOrAfter="2002-06-19T17:05:00.000000Z"/>
                      <saml:AuthenticationStatement
                         AuthenticationInstant="2002-06-19T16:57:30.000000Z"
                         AuthenticationMethod=
                           "urn:oasis:names:tc:SAML:1.0:am:password">
                         <Subject>
                            <saml:NameIdentifier
                               Format="urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress">
                               The subject name.
                            </saml:NameIdentifier>
                            <saml:SubjectConfirmation>
                               <saml:ConfirmationMethod>
                                  urn:oasis:names:tc:SAML:1.0:cm:bearer
                               </saml:ConfirmationMethod>
                            </saml:SubjectConfirmation>
                         </Subject>
                      </saml:AuthenticationStatement>
                   </saml:Assertion>
                </saml:Evidence>
             </saml:AuthorizationDecisionQuery>
          </samlp:Query>
       </samlp:Request>

     * @param assertionData Map of these elements (arrays of strings),
     * indexed by:  TOP-NODE, SUBJECT-NAME-NODE,  ISSUER, RECIPIENT,
     * AUTHDECISION-RESOURCE-STRING, AUTHDECISION-ACTION-STRING,
     * AUTHDECISION-EVIDENCE-ASSERTION<p>
     * @return The SAMLP AuthDecisionStatement, with Samlp namespace tags.
    */
    public abstract Element getSamlpAuthzDecisionQuery(Map assertionData);

    /**
     * Create an AttributeQuery like this (for Saml 1.0/1.1):

    <samlp:Request xmlns:samlp="urn:oasis:names:tc:SAML:1.0:protocol"
       MajorVersion="1" MinorVersion="0"
       RequestID="abdkoaankomodnbnmdodllpehoacpm"
       IssueInstant="2002-07-26T17:12:40.000000Z">
       <samlp:Query>
          <saml:AttributeQuery Resource="(resource URL)">
             <saml:Subject>
                <saml:NameIdentifier
                   Format="urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress">
                   The subject name.
                </saml:NameIdentifier>
             </saml:Subject>
          </saml:AttributeQuery>
       </samlp:Query>
    </samlp:Request>

     * @param assertionData Map of these elements (arrays of strings),
     * indexed by:  TOP-NODE, SUBJECT-NAME-NODE,  ISSUER, RECIPIENT, HOLDER_OF_KEY,
     * BEARER_SUBJECT_CONFIRMATION<p>
     * @return The SAMLP AttributeQuery with Samlp namespace tags.
    */
    public abstract Element getSamlpAttributeQuery(Map assertionData);

    /**
     * Create the SAMLP query RESPONSE like this (for Saml 1.0/1.1):

    <samlp:Response xmlns:samlp="urn:oasis:names:tc:SAML:1.0:protocol"
       ResponseID="oiadnovmoavnqlmobnnmadpqkzpfacl"
       InResponseTo="blicpjbegfknkenhjldggjigcjlmkp"
       MajorVersion="1" MinorVersion="0"
       Recipient="(recipient URL)"
       IssueInstant="2002-01-31T16:41:46.000000Z">
       <samlp:Status>
          <samlp:StatusCode
             Value="urn:oasis:names:tc:SAML:1.0:status:Success"/>
             <samlp:StatusDetail>
          </samlp:StatusDetail>
          <samlp:StatusMessage>
          </samlp:StatusMessage>
       </samlp:Status>
       <saml:Assertion
          AssertionID="sdcvpaipwcbdgahenbefhpebnogengf"
          Issuer="010.0.0.1"
          IssueInstant="2002-01-31T16:41:00.000000Z"
          MajorVersion="1" MinorVersion="0">
       </saml:Assertion>
    </samlp:Response>


     * @param assertion Map containing these elements (arrays of strings), indexed by:
     * ASSERTION  RESPONSE_RECIPIENT
     * <p>
     *  @return The SAMLP Response, with Samlp namespace tags.
    */
    public abstract Element getSamlpQueryResponse(Map assertion);

    /**
     * Create the assertion signature appended to a particular node within the assertion.
     * @param assertion   should be the top level assertion node.
     * @param toappendto  should be the node where the signature should be appended as a child node.
     * @param readableFormat If true, add spaces and line breaks for readability
     * (also affects the "digest" value)
    */
    public abstract void insertAssertionSignature(Element assertion, Element toappendto, boolean readableFormat);

    /**
     * Create the query signature appended to a particular node within the samlp query.
     * @param query   should be the whole query node.
     * @param toappendto  should be the node where the signature should be appended as a child node.
    */
    public abstract void insertSamlpQuerySignature(Element query, Element toappendto);

    /**
     * Create the response signature appended to a particular node within the samlp query.
     * @param response   should be the whole response node.
     * @param toappendto  should be the node where the signature should be appended as a child node.
    */
    public abstract void insertSamlpResponseSignature(Element response, Element toappendto);

    /**
     * Create a Saml element.<p>
     * <b>Creates elements in the specified namespace, with the specified prefix in the element name.</b>
     * @param elementName   Plain name of the element.
     * @param namespacePrefix Prefix that will go before the element name.
     * @param targetNamespace The URL of the name space that defines this prefix.
     * @return The new element, or null if no document is set.
     */
    protected Element createElement(String elementName, String namespacePrefix, String targetNamespace)
    {
        // With no document set, null is returned instead of an element, so callers must check for
        // it.
        if (null == document)
            return null;

        // Builds the qualified name "prefix:name"; for example "saml" and "Conditions" give
        // "saml:Conditions". createElementNS binds it to targetNamespace, and no xmlns declaration
        // attribute is added here.
        StringBuffer fullName = new StringBuffer(namespacePrefix);
        fullName.append(':');
        fullName.append(elementName);
        return document.createElementNS(targetNamespace, fullName.toString());
    }

    /**
     * Returns an empty Conditions element, with NotBefore and NotOnOrAfter attributes,
     * with the proper namesapce tags for SAML.
     * @param assertionData An array containing NOT_BEFORE and NOT_AFTER, indexed by those values.
     * @return The XML Element for this part of an assertion.
    */
    protected Element createConditionsElement(Map assertionData)
    {
        // A document must be set. Without one, createElement returns null and the next line throws
        // NullPointerException. The values under NOT_BEFORE and NOT_AFTER must be Strings, or the
        // cast throws ClassCastException.
        Element cond = createElement("Conditions", "saml", samlNamespace); //$NON-NLS-1$
        cond.setAttributeNS(null, "NotBefore", (String)assertionData.get(Assertion.NOT_BEFORE)); //$NON-NLS-1$
        cond.setAttributeNS(null, "NotOnOrAfter", (String)assertionData.get(Assertion.NOT_AFTER)); //$NON-NLS-1$
        return cond;
    }

    public String getAssertionIdFieldName()
    {
        return ASSERTION_ID;
    }

    public String getSamlpRequestIdFieldName()
    {
        return SAMLP_REQUEST_ID;
    }

    public String getSamlpResponseIdFieldName()
    {
        return SAMLP_RESPONSE_ID;
    }


    /**
     * If the assertion data has a value for READABLE_FORMAT,
     * it will be returned.  Otherwise, returns false.
     * @param assertionData The assertion data (passed in by user)
     * @return True if the assertion data asks for "readable" output.
    */
    public boolean getReadableFormat(Map assertionData)
    {
        // A missing key or a null value counts as false. A value of any type other than Boolean
        // throws ClassCastException.
        Boolean b = (Boolean) assertionData.get(Assertion.READABLE_FORMAT);
        if (null != b)
            return b.booleanValue();
        else
            return false;
	}


    /**
     * Generate the KEYINFO portion of a KeyValue template.
     * Depending on what options you choose, it will have an encoding of an
     * X509 certificate or just the public key by itself, or no encoding at all.
     * @return The KeyInfo portion of the template, with DSIG namespace tags.
     * @throws FenlefenException
    */
    public static Element generateKeyInfo(Document doc, Element signatureEle, String subjectName, String serverCert, PublicKey publicKey, String keyName, boolean readableFormat, int currentIndent)
    throws FenlefenException
    {
        // indent stays empty when readableFormat is false; it is only read inside the readable
        // branches.
        String indent = ""; //$NON-NLS-1$
        if (readableFormat)
        {
            StringBuffer indentBuff = new StringBuffer(""); //$NON-NLS-1$
            for (int i = 0; i < currentIndent; i++)
                indentBuff.append(' ');
            indent = indentBuff.toString();
        }
        // In readable mode every child is preceded by a text node holding a line break and
        // indentation. That is 6 spaces plus indent before KeyInfo's own tags, 8 before its
        // children and 10 before X509Data's children. These whitespace nodes are real DOM content,
        // so anything that serializes or digests this subtree sees them, and changing the spacing
        // changes that output.
        if (readableFormat)
            signatureEle.appendChild(doc.createTextNode("\n      " + indent)); //$NON-NLS-1$
        // KeyInfo is attached to signatureEle before it is filled, so the returned element is
        // already in place and the caller need not append it.
        Element keyInfo = createDSIGElement(doc, "KeyInfo"); //$NON-NLS-1$
        signatureEle.appendChild(keyInfo);

        // A public key takes precedence. When one is given, subjectName and serverCert are ignored
        // and no X509Data is written. X509Data appears only when the key is null and at least one
        // of the two strings is set.
        if (null != publicKey)
        {
            // Add the public key inside the KeyInfo element, as a KeyValue.
            TemplateKeyValue templateKeyValue = TemplateKeyValueFactory.createKeyValueTemplate(publicKey, readableFormat, 0);
            Element keyValueEle = templateKeyValue.generateTemplate(doc);
            if (readableFormat)
                keyInfo.appendChild(doc.createTextNode("\n        " + indent)); //$NON-NLS-1$
            keyInfo.appendChild(keyValueEle);
        }
        else if (subjectName != null || serverCert != null)
        {
            // Create the X509Data names and values.
            if (readableFormat)
                keyInfo.appendChild(doc.createTextNode("\n        " + indent)); //$NON-NLS-1$
            Element x509DataNode = createDSIGElement(doc, "X509Data"); //$NON-NLS-1$
            keyInfo.appendChild(x509DataNode);
            if (subjectName != null)
            {
                if (readableFormat)
                    x509DataNode.appendChild(doc.createTextNode("\n          " + indent)); //$NON-NLS-1$
                Element childNode = createDSIGElement(doc, "X509SubjectName"); //$NON-NLS-1$
                childNode.appendChild(doc.createTextNode(subjectName));
                x509DataNode.appendChild(childNode);
            }
            if (serverCert != null)
            {
                if (readableFormat)
                    x509DataNode.appendChild(doc.createTextNode("\n          " + indent)); //$NON-NLS-1$
                Element childNode = createDSIGElement(doc, "X509Certificate"); //$NON-NLS-1$
                x509DataNode.appendChild(childNode);
                // Starts the certificate block on its own line after the start tag. The matching
                // break after the text puts the end tag back at X509Data child depth.
                if (readableFormat)
                    childNode.appendChild(doc.createTextNode("\n")); //$NON-NLS-1$
                // Certificate lines get currentIndent + 12 spaces, so currentIndent 4 gives 16
                // spaces per line. createTextBlock allows at most 60, so a currentIndent above 48
                // throws here when readableFormat is true.
                if (readableFormat)
                    serverCert = createTextBlock(serverCert, currentIndent+12);
                childNode.appendChild(doc.createTextNode(serverCert));
                if (readableFormat)
                    childNode.appendChild(doc.createTextNode("\n          " + indent)); //$NON-NLS-1$
            }
            if (readableFormat)
                x509DataNode.appendChild(doc.createTextNode("\n        " + indent)); //$NON-NLS-1$
        }

        // KeyName is added after KeyValue or X509Data, independently of them. With no key,
        // certificate, subject name or key name, KeyInfo is left empty apart from whitespace in
        // readable mode.
        if (keyName != null)
        {
            if (readableFormat)
                keyInfo.appendChild(doc.createTextNode("\n        " + indent)); //$NON-NLS-1$
            Element keyNameNode = createDSIGElement(doc, "KeyName"); //$NON-NLS-1$
            keyInfo.appendChild(keyNameNode);
            keyNameNode.appendChild(doc.createTextNode(keyName));
        }
        // Puts the KeyInfo end tag on its own line at the same depth as its start tag; without it
        // the end tag would follow the last child directly.
        if (readableFormat)
            keyInfo.appendChild(doc.createTextNode("\n      " + indent)); //$NON-NLS-1$
        return keyInfo;
    }

    /**
     * Build a XML element with the DSIG namespace.  For creating all elements dealing with signature.
     * @param ownerDocument The document that creates the element.
     * @param elementName The element name.
     * @return The completed XML element.
     */
    private static Element createDSIGElement(Document ownerDocument, String elementName)
    {
        StringBuffer fullName = new StringBuffer();
        fullName.append("dsig");
        fullName.append( ':');
        fullName.append(elementName);
        // Every signature element uses the fixed prefix "dsig", bound to the XML Signature
        // namespace, whatever prefix the surrounding document uses.
        return ownerDocument.createElementNS("http://www.w3.org/2000/09/xmldsig#", fullName.toString());
    }


    /**
     * Takes any string as data, and inserts spaces and carriage returns to
     * make a big (usually base-64 encoded) text communication look like a big text block.
     * @param bigStringData A String with lots of characters, probably with no spaces or carriage returns.
     * @param indentSpaces  The number of space characters to insert at the beginning of each row.
     * @return   A new string with several shorter lines, separated by spaces and line-breaks.
     */
    protected static String createTextBlock(String bigStringData, int indentSpaces)
    {
        try
        {
            StringBuffer sb = new StringBuffer();
            StringReader sr = new StringReader(bigStringData);
            BufferedReader br = new BufferedReader(sr);
            String s = null;
            // BLANK_SPACE holds 60 spaces, so indentSpaces must be between 0 and 60. A value
            // outside that range makes substring throw StringIndexOutOfBoundsException, and the
            // IOException handler below does not catch it.
            String spaces = SamlFormatterBase.BLANK_SPACE.substring(0, indentSpaces);

            boolean firstLine = true;
            // readLine splits on \n, \r or \r\n and drops the terminators. Lines are only
            // re-indented, never shortened, and every break comes out as \n. A trailing line break
            // is lost, and an empty input gives an empty string. Example: "AB\r\nCD" with
            // indentSpaces 2 gives "  AB\n  CD".
            while ((s = br.readLine()) != null)
            {
                // The separator goes before every line except the first, so the result never
                // begins or ends with a line break; callers add their own surrounding breaks.
                if (!firstLine)
                    sb.append('\n');
                sb.append(spaces);
                sb.append(s);
                firstLine = false;
            }
            return sb.toString();
        }
        catch (IOException e)
        {
            // StringReader raises IOException only after it is closed, which this method never
            // does. On that path the input is returned unchanged.
            Trace.error("SamlFomratterBase.createTextBlock: IOException=" + e.getMessage());
        }
        return bigStringData;
    }
}
