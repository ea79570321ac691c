/*
 * Holds a SAML subject's name identifier value and format, and checks it either against an
 * authenticated subject or against a stored value. The static checkSubject asks the interpreter
 * for the subject of the given assertion and statement and runs the instance check on it. The
 * instance check chooses by subjectMatchType: 0 accepts anything, 1 compares with the
 * authenticated subject, using principals when the format is an X.509 one, and any other number
 * compares with subjectMatch as an exact string. Each success returns the name identifier value,
 * and each mismatch throws FenlefenException.
 */
package com.fenlefen.common.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.security.cert.PrincipalFactory;
import com.fenlefen.trace.Trace;

import java.security.Principal;

import org.w3c.dom.Element;

public class SamlSubject {
	private String nameIdentifierValue;
	private String nameIdentifierFormat;
	
	public SamlSubject(String nameIdentifierValue, String nameIdentifierFormat) {
		this.nameIdentifierValue=nameIdentifierValue;
		this.nameIdentifierFormat=nameIdentifierFormat;
	}

	public String getNameIdentifierValue() {
		return nameIdentifierValue;
	}

	public String getNameIdentifierFormat() {
		return nameIdentifierFormat;
	}
	
	public static String checkSubject(SamlInterpreterBase interpreter, Element assertion, Element authzDecisionStatement, 
			String subject, String subjectFormat, int subjectMatchType, String subjectMatch) throws FenlefenException{
		SamlSubject stmtSubject=interpreter.getSubject(assertion, authzDecisionStatement);
		
		// Returns what the instance check returns, and passes its exceptions on.
		return stmtSubject.checkSubject(subject,subjectFormat,subjectMatchType,subjectMatch);
	}

	public String checkSubject(String subject, String subjectFormat, int subjectMatchType, String subjectMatch) throws FenlefenException {
		if (Trace.isDebugEnabled()) {
		    Trace.debug("SamlSubject.checkSubject: Called");
		}
		
		// Both locals hold the same value; this one is what every successful path returns.
		String originalNameIdentifierValue=getNameIdentifierValue();
		
		String nameIdentifierValue=getNameIdentifierValue();
		String nameIdentifierFormat=getNameIdentifierFormat();
		
		// no subject match required
		if(subjectMatchType==0){
			if(Trace.isDebugEnabled()){
				Trace.debug("SamlSubject.checkSubject: No subject/NameIdentifier match required");
			}
			return originalNameIdentifierValue;
		}
		
		// SAML authN subjectMatch required
		if(subjectMatchType==1){
			if(Trace.isDebugEnabled()){
				Trace.debug("SamlSubject.checkSubject: SAML authN subjectMatch required");
			}
			
			// Without an authenticated subject type 1 cannot succeed, so it fails instead of
			// accepting.
			if(subject==null){
				throw new FenlefenException("SamlSubject.checkSubject: No authN subject available");
			}
			
			if(Trace.isDebugEnabled()){
				Trace.debug("SamlSubject.checkSubject: nameIdentifierFormat="+nameIdentifierFormat);
			}
			
			// The NameIdentifier has a DName format, so the authN subject must have one too
			if(nameIdentifierFormat!=null &&
				SamlNameIdFormats.isX509IdentifierFormat(nameIdentifierFormat)){
				// The comparison is case-sensitive, so only the exact string X509DName passes.
				if(!subjectFormat.equals("X509DName")){
					throw new FenlefenException("SamlSubject.checkSubject: The SAML assertion subject has a dname format, but the authN subject has a format of " + subjectFormat);
				}
				
				if(Trace.isDebugEnabled()){
					Trace.debug("SamlSubject.checkSubject: Use Principals to compare");
				}
			    
				Principal nameIdentifierValuePrinc = null;
				Principal subjectPrinc = null;
				
				try{
					// Both sides are parsed as principals, so equality is decided by the Principal
					// objects PrincipalFactory builds rather than by the raw strings.
					nameIdentifierValuePrinc = PrincipalFactory.createPrincipal(nameIdentifierValue);
					subjectPrinc = PrincipalFactory.createPrincipal(subject);
				}
				catch (IllegalArgumentException e) {
					// A value PrincipalFactory rejects ends the check with a FenlefenException
					// instead of an IllegalArgumentException.
					Trace.error(e);
					throw new FenlefenException("SamlSubject.checkSubject: Cannot compare against invalid principal");
				}

				// check for principal equals
				if(nameIdentifierValuePrinc.equals(subjectPrinc)){
					if(Trace.isDebugEnabled()){
						Trace.debug("SamlSubject.checkSubject: The NameIdentifier in the assertion matches the following value from the authentication rule: " + nameIdentifierValuePrinc.getName());
					}
					return originalNameIdentifierValue;
				}
				
				
				String errmsg = "SamlSubject.checkSubject: The NameIdentifier in the assertion, (" +
									nameIdentifierValuePrinc.getName() + 
									") does not match that of the " +
									"authentication rule, (" + 
									subjectPrinc.getName() + ")";
					
				throw new FenlefenException(errmsg);
			}
			
			// check for direct string comparison
			if(nameIdentifierValue.equals(subject)){
				if(Trace.isDebugEnabled()){
					Trace.debug("SamlSubject.checkSubject: The NameIdentifier in the assertion matches the following value from the authentication rule: " + nameIdentifierValue);
				}
				return originalNameIdentifierValue;
			}
			
			String errmsg = "SamlSubject.checkSubject: The NameIdentifier in the assertion, (" +
			nameIdentifierValue + 
			") does not match that of the " +
			"authentication rule, (" + 
			subject + ")";

			throw new FenlefenException(errmsg);
		}
		else{
			// need to check the NameIdentifier in the assertion against what the admin has entered
			// as the stored subject value
			if(Trace.isDebugEnabled()){
				Trace.debug("SamlSubject.checkSubject: SAML entered subjectMatch required between ES value ["+ subjectMatch +"] and [" + nameIdentifierValue + "]"  );
			}
			
			// Any subjectMatchType other than 0 or 1 arrives here, and the stored value must equal
			// the name identifier exactly.
			if(subjectMatch.equals(nameIdentifierValue)){
				if(Trace.isDebugEnabled()){
					Trace.debug("SamlSubject.checkSubject: The NameIdentifier in the assertion matches the following entered stored value: " + subjectMatch);
				}
				return originalNameIdentifierValue;
			}
			
			// Unlike the type 1 messages, this one quotes neither value.
			String errmsg = "SamlSubject.checkSubject: The NameIdentifier in the assertion does not match that of the value entered in the entity store";
			throw new FenlefenException(errmsg);
		}
	}

}
