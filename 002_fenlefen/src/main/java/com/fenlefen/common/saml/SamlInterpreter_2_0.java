/*
 * Interprets SAML 2.0 assertions and SAMLP query documents by searching the DOM with the
 * namespace-aware methods, using the namespaces held by the base class. The constructor first sets
 * the element and attribute names the base class reads, so they match 2.0. Every subject getter
 * funnels into the single assertion-level getSubject. The four subject-confirmation lookups all
 * walk Subject, then SubjectConfirmation, then SubjectConfirmationData, taking the first of each;
 * they throw when a level is absent and return null only when the final key item is missing.
 * Requests are handled in order: find the query element, classify it as 1, 2 or 3, then use that
 * same element as the query.
 */
package com.fenlefen.common.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.util.XMLUtil;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The names assigned in the constructor are fields declared outside this class; the base class's
 * lookups read them, so they must hold the 2.0 spellings before any other method runs.
 */
public class SamlInterpreter_2_0 extends SamlInterpreterBase
{
   public SamlInterpreter_2_0( String ns_s, String ns_p, int version )
   {
      // The super call has to come first, and the assignments after it overwrite whatever values
      // the base constructor left in these fields.
      super( ns_s, ns_p, version );

      //Override the namespace variables of the super class : XX_2_0
      ASSERTION_ID                = "ID";
      // In 2.0 the statement, name identifier and attribute naming elements differ from 1.x, for
      // example NameID and the NameFormat attribute.
      AUTHN_STATEMENT_ELE_NAME    = "AuthnStatement";
      AUTHZ_STATEMENT_ELE_NAME    = "AuthzDecisionStatement";
      NAME_ID_ELE_NAME            = "NameID";
      ATTRIBUTE_NAME_ELE_NAME     = "Name";
      ATTRIBUTE_NAMESPACE_ELE_NAME= "NameFormat";

      //Override the SAMLP constants
      SAMLP_REQUEST_ID         = "ID";
      SAMLP_AUTHN_QUERY        = "AuthnQuery";
      SAMLP_AUTHZ_DECISION_QUERY = "AuthzDecisionQuery";
      SAMLP_ATTRIBUTE_QUERY    = "AttributeQuery";
      // Requests, responses and assertions all carry their identifier in an attribute called ID,
      // which is why getIDForSamlElement can return one value for every element.
      SAMLP_RESPONSE_ID        = "ID";
   } // SamlInterpreter_2_0

   /**
    * The stmt argument is ignored: the subject always comes from the assertion itself, not from
    * the statement passed in.
    */
   public SamlSubject getSubject(Element assertion, Element stmt) throws FenlefenException
   {
      return getSubject(assertion);
   }

   public SamlSubject getAuthNSubject(Element assertion) throws FenlefenException
   {
   	   return getSubject(assertion);
   }

   public SamlSubject getAuthZSubject(Element assertion) throws FenlefenException
   {
      return getSubject(assertion);
   }

   public SamlSubject getAttributeSubject(Element assertion) throws FenlefenException
   {
      return getSubject(assertion);
   }

   /**
    * getElementsByTagNameNS searches all descendants in document order, so this returns the text
    * of the first saml:Issuer found anywhere below the assertion. With none present it logs and
    * returns null rather than throwing.
    */
   public String getIssuer(Element assertion) throws FenlefenException
   {
      NodeList issuers = assertion.getElementsByTagNameNS(samlNamespace,"Issuer");
      if ( issuers!= null && issuers.getLength()>0 )
      {
         Element issuerElem = (Element) issuers.item(0);
         String issuer = getElementContent(issuerElem);
         return issuer;
      }
      else
      {
         Trace.debug("No issuers found in the assertion");
         return null;
      }
   } // getIssuer

   /**
    * A subject that does not match yields null, the same result as a missing statement, so callers
    * cannot tell the two apart. The subject is checked once for the whole assertion, and
    * statementType is used as a local name in the SAML assertion namespace.
    */
   public Element getStatementBySubject( Element assertion, String subject, boolean x509Subject, String statementType )
                      throws FenlefenException
   {
      SamlSubject subjectFromAssertion = getSubject(assertion);

      if( ! subjectMatch(subjectFromAssertion,subject,x509Subject) )
      {
         Trace.debug("SamlInterpreter_2_0.getStatementBySubject: Could not find required " + statementType + " for subject=" + subject);
         return null;
      }

      //return the first statementType
      NodeList stmts = assertion.getElementsByTagNameNS( samlNamespace, statementType );

      int numStatements = stmts.getLength();

      if(numStatements<=0)
         return null;

      // Only the first matching statement in document order is returned, even when the assertion
      // holds several.
      return (Element) stmts.item(0);
   } //getStatementBySubject

   /**
    * Throws when the assertion has no authentication statement. When one exists, the class
    * reference is searched across the whole assertion rather than inside that statement. An
    * AuthnContext that has no AuthnContextClassRef gives null.
    */
   public String getAuthNMethod( Element assertion ) throws FenlefenException
   {
      Element authNStmt = getAuthNStatementByIndex( assertion, 0 );
      if( authNStmt==null )
      {
         String errmsg = "SamlInterpreter_2_0: Could not find any authentication assertions";
         throw new FenlefenException(errmsg);
      }

      NodeList contexts = assertion.getElementsByTagNameNS(samlNamespace,"AuthnContextClassRef");
      if( contexts.getLength()>0 )
      {
         return XMLUtil.getElementContent((Element) contexts.item(0));
      }
      else
      {
         return null;
      }
   } //getAuthNMethod

   /**
    * The prefix argument is not used. The status must equal the SAML 2.0 success URN exactly, and
    * null gives false.
    */
   public boolean isSamlpStatusSuccess(String actualStatusValue, String prefix)
   {
       String correctSuccessValue = "urn:oasis:names:tc:SAML:2.0:status:Success";
	   if( actualStatusValue!=null && actualStatusValue.equals( correctSuccessValue ))
	      return true;
	   else
	      return false;
   } // isSamlpStatusSuccess

   /**
    * The query types are tried in a fixed order, so a document holding both an AttributeQuery and
    * an AuthnQuery returns the AttributeQuery. Only the first element of the winning type is used,
    * and the method throws when none of the three is present.
    */
   public Element getSamlpRequest(Document doc) throws FenlefenException
   {
      //look for a supported samlp query element: AuthzDecisionQuery, then AttributeQuery, then AuthnQuery
      NodeList requests = doc.getElementsByTagNameNS(samlProtocolNamespace,SAMLP_AUTHZ_DECISION_QUERY);
      if(requests==null || requests.getLength()<=0)
         requests = doc.getElementsByTagNameNS(samlProtocolNamespace,SAMLP_ATTRIBUTE_QUERY);
      if(requests==null || requests.getLength()<=0)
         requests = doc.getElementsByTagNameNS(samlProtocolNamespace,SAMLP_AUTHN_QUERY);

      if( requests!=null && requests.getLength()>0 )
         return (Element) requests.item(0);
      else
         throw new FenlefenException("SAML: No SAMLP Request element in document");
   } //getSamlpRequest

   /**
    * Maps the element's local name to a numeric code: AuthnQuery gives 1, AuthzDecisionQuery 2 and
    * AttributeQuery 3. Any other name, such as "LogoutRequest", throws.
    */
   public int getSamlpQueryType(Element request) throws FenlefenException
   {
      String local = request.getLocalName();

      if(local.equals(SAMLP_AUTHN_QUERY))
         return 1;
      else if(local.equals(SAMLP_AUTHZ_DECISION_QUERY))
         return 2;
      else if(local.equals(SAMLP_ATTRIBUTE_QUERY))
         return 3;
      else
      {
         String errMsg = "SAML: Unknown SAMLP query type: " + local;
         throw new FenlefenException(errMsg);
      }
   } // getSamlpQueryType

   /**
    * In 2.0 the query is the request element itself, as found by getSamlpRequest, so both the
    * element and the type code pass through unused.
    */
   public Element getSamlpQuery(Element request, int type) throws FenlefenException
   {
      return request;
   } //getSamlpQuery

   /**
    * Delegates to the base getAllAttributes, using the query element as the search root.
    */
   public ArrayList getAllSamlpAttributes(Element query)
   {
      return getAllAttributes(query);
   } // getAllSamlpAttributes

   /**
    * Collects the text of requested authentication contexts in document order. No
    * RequestedAuthnContext gives an empty array, never null. For example, one
    * RequestedAuthnContext holding two AuthnContextClassRef elements yields a two-element array.
    */
   public String[] getSamlpAuthnContexts(Element authnQuery)
   {
      ArrayList authnContexts = new ArrayList();
      NodeList requestedAuthnContexts = authnQuery.getElementsByTagNameNS(samlProtocolNamespace,"RequestedAuthnContext");

      if(requestedAuthnContexts!=null && requestedAuthnContexts.getLength()>0)
      {
         for( int i=0; i<requestedAuthnContexts.getLength(); i++ )
         {
            Element requestedAuthnContext = (Element)requestedAuthnContexts.item(i);
            NodeList authnContextList = requestedAuthnContext.getElementsByTagNameNS(samlNamespace,"AuthnContextClassRef");
            // The fallback works per context: declaration references are read only from a
            // RequestedAuthnContext that has no class references, so the two kinds are never mixed
            // within one context.
            if(authnContextList == null || authnContextList.getLength()<=0)
                authnContextList = requestedAuthnContext.getElementsByTagNameNS(samlNamespace,"AuthnContextDeclRef");
            if(authnContextList!=null && authnContextList.getLength()>0)
            {
               for(int j=0; j<authnContextList.getLength(); j++)
               {
                  Element authnContext = (Element)authnContextList.item(j);
                  authnContexts.add( getElementContent( authnContext ) );
               }
            }
         }

         // Copies the untyped list into a String array; each entry is the string returned by
         // getElementContent.
         String retArr[] = new String[authnContexts.size()];

         for(int i=0; i<authnContexts.size(); i++)
         {
            retArr[i] = (String) authnContexts.get(i);
         }
         return retArr;
      }
      return new String[0];
   } //getSamlpAuthnContexts

   /**
    * Throws when Subject, SubjectConfirmation or SubjectConfirmationData is missing, but returns
    * null when the data element simply has no KeyInfo. Only the first element at each level is
    * examined.
    */
   public Element getSubjectConfirmationKeyInfo(Element assertion) throws FenlefenException
   {
      NodeList subjectStatements = assertion.getElementsByTagNameNS(samlNamespace,"Subject");
      if( subjectStatements!=null && subjectStatements.getLength()>0 )
      {
         //there shld only be one subject statement
         Element subjectStatement = (Element) subjectStatements.item(0);
         NodeList subjectConfirmations = subjectStatement.getElementsByTagNameNS(samlNamespace,"SubjectConfirmation");
         if( subjectConfirmations!=null && subjectConfirmations.getLength()>0 )
         {
            //only one SubjectConfirmation expected
            Element subjectConfirmation = (Element) subjectConfirmations.item(0);
            NodeList confirmationDatas = subjectConfirmation.getElementsByTagNameNS(samlNamespace,"SubjectConfirmationData");
            if( confirmationDatas!=null && confirmationDatas.getLength()>0 )
            {
               //one per subject confirmation
               Element confirmationData = (Element) confirmationDatas.item(0);

               //only direct ds:KeyInfo children are considered
               NodeList keyinfos = confirmationData.getChildNodes();
               for(int i=0; i<keyinfos.getLength(); i++)
               {
                  Node child = keyinfos.item(i);
                  // The node-type test must stay first: the && stops evaluation for text and
                  // comment children, whose local name is not an element name, before getLocalName
                  // and getNamespaceURI are compared.
                  if( child.getNodeType() == Node.ELEMENT_NODE &&
                      child.getLocalName().equals("KeyInfo")   &&
                      child.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#"))
                     return (Element) child;
               }
               return null;
            }
            else
            {
               String errmsg = "SAML: Could not find any SubjectConfirmationData in the assertion";
               throw new FenlefenException(errmsg);
            }
         }
         else
         {
            String errmsg = "SAML: Could not find any SubjectConfirmation in the assertion";
            throw new FenlefenException(errmsg);
         }
      }
      else
      {
         String errmsg = "SAML: Could not find any subject in the assertion";
         throw new FenlefenException(errmsg);
      }
   } //getSubjectConfirmationKeyInfo

   /**
    * Follows the same Subject to SubjectConfirmationData walk, with the same exceptions. It then
    * returns the first xmldsig X509Certificate element at any depth below the data element, or
    * null. It returns the element, not its encoded text.
    */
   public Element getSubjectConfirmationCert(Element assertion) throws FenlefenException
   {
      NodeList subjectStatements = assertion.getElementsByTagNameNS(samlNamespace,"Subject");
      if( subjectStatements!=null && subjectStatements.getLength()>0 )
      {
         //there shld only be one subject statement
         Element subjectStatement = (Element) subjectStatements.item(0);
         NodeList subjectConfirmations = subjectStatement.getElementsByTagNameNS(samlNamespace,"SubjectConfirmation");
         if( subjectConfirmations!=null && subjectConfirmations.getLength()>0 )
         {
            //only one SubjectConfirmation expected
            Element subjectConfirmation = (Element) subjectConfirmations.item(0);
            NodeList confirmationDatas = subjectConfirmation.getElementsByTagNameNS(samlNamespace,"SubjectConfirmationData");
            if( confirmationDatas!=null && confirmationDatas.getLength()>0 )
            {
               //one per subject confirmation
               Element confirmationData = (Element) confirmationDatas.item(0);
               NodeList certs = confirmationData.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#","X509Certificate");
               if( certs!=null && certs.getLength()>0 )
               {
                  Element cert = (Element) certs.item(0);
                  return cert;
               }
               else
                  return null;
            }
            else
            {
               String errmsg = "SAML: Could not find any SubjectConfirmationData in the assertion";
               throw new FenlefenException(errmsg);
            }
         }
         else
         {
            String errmsg = "SAML: Could not find any SubjectConfirmation in the assertion";
            throw new FenlefenException(errmsg);
         }
      }
      else
      {
         String errmsg = "SAML: Could not find any subject in the assertion";
         throw new FenlefenException(errmsg);
      }
   } //getSubjectConfirmationCert

   /**
    * Follows the same walk and exceptions. It then returns the text of the first xmldsig KeyName
    * at any depth, or null when there is none.
    */
   public String getSubjectConfirmationKeyname(Element assertion) throws FenlefenException
   {
      NodeList subjectStatements = assertion.getElementsByTagNameNS(samlNamespace,"Subject");
      if( subjectStatements!=null && subjectStatements.getLength()>0 )
      {
         //there shld only be one subject statement
         Element subjectStatement = (Element) subjectStatements.item(0);
         NodeList subjectConfirmations = subjectStatement.getElementsByTagNameNS(samlNamespace,"SubjectConfirmation");
         if( subjectConfirmations!=null && subjectConfirmations.getLength()>0 )
         {
            //only one SubjectConfirmation expected
            Element subjectConfirmation = (Element) subjectConfirmations.item(0);
            NodeList confirmationDatas = subjectConfirmation.getElementsByTagNameNS(samlNamespace,"SubjectConfirmationData");
            if( confirmationDatas!=null && confirmationDatas.getLength()>0 )
            {
               //one per subject confirmation
               Element confirmationData = (Element) confirmationDatas.item(0);
               NodeList keynames = confirmationData.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#","KeyName");
               if( keynames!=null && keynames.getLength()>0 )
               {
                  Element keynameEle = (Element) keynames.item(0);
                  String keyname = getElementContent(keynameEle);
                  return keyname;
               }
               else
                  return null;
            }
            else
            {
               String errmsg = "SAML: Could not find any SubjectConfirmationData in the assertion";
               throw new FenlefenException(errmsg);
            }
         }
         else
         {
            String errmsg = "SAML: Could not find any SubjectConfirmation in the assertion";
            throw new FenlefenException(errmsg);
         }
      }
      else
      {
         String errmsg = "SAML: Could not find any subject in the assertion";
         throw new FenlefenException(errmsg);
      }
   } //getSubjectConfirmationKeyname

   /**
    * Follows the same walk and exceptions. It then returns the first xmldsig KeyValue element at
    * any depth, or null; the caller parses the key material.
    */
   public Element getSubjectConfirmationKeyValue(Element assertion) throws FenlefenException
   {
      NodeList subjectStatements = assertion.getElementsByTagNameNS(samlNamespace,"Subject");
      if( subjectStatements!=null && subjectStatements.getLength()>0 )
      {
         //there shld only be one subject statement
         Element subjectStatement = (Element) subjectStatements.item(0);
         NodeList subjectConfirmations = subjectStatement.getElementsByTagNameNS(samlNamespace,"SubjectConfirmation");
         if( subjectConfirmations!=null && subjectConfirmations.getLength()>0 )
         {
            //only one SubjectConfirmation expected
            Element subjectConfirmation = (Element) subjectConfirmations.item(0);
            NodeList confirmationDatas = subjectConfirmation.getElementsByTagNameNS(samlNamespace,"SubjectConfirmationData");
            if( confirmationDatas!=null && confirmationDatas.getLength()>0 )
            {
               //one per subject confirmation
               Element confirmationData = (Element) confirmationDatas.item(0);
               NodeList keyvalues = confirmationData.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#","KeyValue");
               if( keyvalues!=null && keyvalues.getLength()>0 )
               {
                  Element keyvalueEle = (Element) keyvalues.item(0);
                  return keyvalueEle;
               }
               else
                  return null;
            }
            else
            {
               String errmsg = "SAML: Could not find any SubjectConfirmationData in the assertion";
               throw new FenlefenException(errmsg);
            }
         }
         else
         {
            String errmsg = "SAML: Could not find any SubjectConfirmation in the assertion";
            throw new FenlefenException(errmsg);
         }
      }
      else
      {
         String errmsg = "SAML: Could not find any subject in the assertion";
         throw new FenlefenException(errmsg);
      }
   } //getSubjectConfirmationKeyValue

   /**
    * The element name is ignored because every 2.0 element handled here uses the ID attribute.
    */
   public String getIDForSamlElement(String samlElementName)
   {
       return ASSERTION_ID;
   }
}
