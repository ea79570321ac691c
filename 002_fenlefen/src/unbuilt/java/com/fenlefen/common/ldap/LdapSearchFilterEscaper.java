package com.fenlefen.common.ldap;

import com.fenlefen.el.StringEncoder;
import com.fenlefen.trace.Trace;

public class LdapSearchFilterEscaper implements StringEncoder {
	
	private String[] fromStrs = new String[] { "\\", "*", "(", ")", "\u0000" };
	private String[] toStrs = new String[]   { "\\5c", "\\2a", "\\28", "\\29", "\\00" };
	static boolean escapeLDAPQuery = true;

	static {
		// LDAP queries are escaped by default; setting the
		// avoidLDAPQueryEscaping system property switches this off.
		String avoidLDAPQueryEscaping = System.getProperty("avoidLDAPQueryEscaping");
		if (avoidLDAPQueryEscaping != null && avoidLDAPQueryEscaping.length() > 0) {
			escapeLDAPQuery = false;
		}
		Trace.debug("Escape LDAP queries? " + escapeLDAPQuery);
	}
	
	public String encode(String attributeValue) {
		
		if (escapeLDAPQuery) {
			for (int index = 0; index < fromStrs.length; index++) {
				attributeValue = attributeValue.replace(fromStrs[index], toStrs[index]);
			}			
		}
		
		return attributeValue;
	}

}
