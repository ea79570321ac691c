package com.fenlefen.common.ldap;

public interface LDAPConstants
{
	// Authentication type indexes/IDs
	final static int TYPE_ANONYMOUS = 0;
	final static int TYPE_DIGESTMD5 = 1;
	final static int TYPE_SIMPLE = 2;
	final static int TYPE_EXTERNAL = 3;
	final static int TYPE_COUNT = 5;

	/**
	 * The index is the TYPE_* value plus one: TYPE_DIGESTMD5 (1) maps to "DIGEST-MD5" at index 2.
	 */
	final static String[] LDAP_AUTH_IDS = {"", "NONE", "DIGEST-MD5", "SIMPLE", "EXTERNAL"};
	
	// mapping of gw login to ldap username / dn
	final static String LOGIN_ATTRIBUTE = "LOGIN_ATTRIBUTE";
}
