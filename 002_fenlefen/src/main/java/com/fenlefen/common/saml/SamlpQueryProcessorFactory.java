/*
 * Maps a query type code to its processor: 1 authentication, 2 authorization decision, 3
 * attribute. Any other code returns null.
 */
package com.fenlefen.common.saml;

public class SamlpQueryProcessorFactory {
	public static SamlpQueryProcessor createQueryProcessor(int queryType) {
		SamlpQueryProcessor processor = null;
		switch(queryType) {
		case 1:
			processor = new SamlpAuthnQueryProcessor();
			break;
		case 2:
			processor = new SamlpAuthzDecisionQueryProcessor();
			break;
		case 3:
			processor = new SamlpAttributeQueryProcessor();
			break;
		}
		return processor;
	}
}
