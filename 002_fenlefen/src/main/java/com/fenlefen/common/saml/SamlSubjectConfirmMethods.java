package com.fenlefen.common.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.security.saml.Assertion;

import java.util.HashMap;

/**
 * Map the Subject Confirmation methods in SAML configuration into
 * SAML assertions URIs, dependent on SAML version.
 */

public class SamlSubjectConfirmMethods {
	/**
	 * Maps the configuration names "Holder of Key", "Sender Vouches", "SAML Artifact" and "Bearer"
	 * to the URI constants for each SAML version.
	 */
	private static HashMap subjectConfirmMethods_1_0 = new HashMap();
	private static HashMap subjectConfirmMethods_1_1 = new HashMap();
	private static HashMap subjectConfirmMethods_2_0 = new HashMap();

	static {
		subjectConfirmMethods_1_0.put("Holder of Key", Assertion.SUBJ_CONF_HOLDER_OF_KEY_VERSION_1_0);
		subjectConfirmMethods_1_0.put("Sender Vouches", Assertion.SUBJ_CONF_SENDER_VOUCHES_VERSION_1_0);
		subjectConfirmMethods_1_0.put("SAML Artifact", Assertion.SUBJ_CONF_SAML_ARTIFACT_VERSION_1_0);
		subjectConfirmMethods_1_0.put("Bearer", Assertion.SUBJ_CONF_BEARER_VERSION_1_0);
		// SAML 1.1 uses the same map object as 1.0, not a copy, so an entry put into either shows
		// up in both.
		subjectConfirmMethods_1_1 = subjectConfirmMethods_1_0;
		
		subjectConfirmMethods_2_0.put("Holder of Key", Assertion.SUBJ_CONF_HOLDER_OF_KEY_VERSION_2_0);
		subjectConfirmMethods_2_0.put("Sender Vouches", Assertion.SUBJ_CONF_SENDER_VOUCHES_VERSION_2_0);
		subjectConfirmMethods_2_0.put("SAML Artifact", Assertion.SUBJ_CONF_SAML_ARTIFACT_VERSION_1_0);
		subjectConfirmMethods_2_0.put("Bearer", Assertion.SUBJ_CONF_BEARER_VERSION_2_0);
	}
	
	/**
	   Get the subject confirmation method URI given a subject confirmation method
	   specified in the SAML administrator GUI.
	   
	   @param confirmMethod a string representing the subject confirmation method
	   chosen in the SAML administrator GUI.
	   @param version SAML version: 10 or 101 (SAML 1.0), 11 (SAML 1.1) or 20 (SAML 2.0).
	   @return a URI representing the subject confirmation method.  
	   @exception FenlefenException if the SAML version is unsupported. 
	   
	 */
	public static String getSubjectConfirmMethodUri(String confirmMethod, int version) throws FenlefenException {
		// Versions 10 and 101 both select the 1.0 table; any version other than 10, 101, 11 or 20
		// yields null and ends in the exception below.
		HashMap map = getSubjectConfirmMethods(version);
		return getSubjectConfirmMethodUri(confirmMethod, map);
	}
	
	private static String getSubjectConfirmMethodUri(String confirmMethod, HashMap map) throws FenlefenException {
		if (map == null) {
			String errMsg = "SAML: Unsupported SAML verison, could not get the authentication method";
			throw new FenlefenException(errMsg);
		}
		// A null or empty method is looked up under the key "Unspecified" instead of being matched
		// as given.
		if (confirmMethod == null || confirmMethod.equals("")) {
			return (String)map.get("Unspecified");
		}
		String confirmMethodUri = (String)map.get(confirmMethod);
		// A method with no entry in the table, such as a full URI, is returned unchanged rather
		// than rejected.
		if (confirmMethodUri == null || confirmMethodUri.equals("")) {
			return confirmMethod;
		}
		return confirmMethodUri;
	}

	/**
	 * Returns null for any version not listed; the caller turns that into a FenlefenException.
	 */
	private static HashMap getSubjectConfirmMethods(int version) {
		HashMap map = null;
		switch(version) {
		case 10:
		case 101:
			map = subjectConfirmMethods_1_0;
			break;
		case 11:
			map = subjectConfirmMethods_1_1;
			break;
		case 20:
			map = subjectConfirmMethods_2_0;
			break;
		}
		return map;
	}
}
