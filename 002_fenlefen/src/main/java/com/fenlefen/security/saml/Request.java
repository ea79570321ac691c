package com.fenlefen.security.saml;

/**
 * A SAML protocol (samlp) message's data: the keys under which the SAML
 * formatters read the parts of a query or response from its data map.
 */
public class Request
{
	/**
	 * Only keys: this class holds no data. Response puts these keys in its own map for the
	 * formatter to read.
	 */
	public static final String PROTOCOL_ID = "PROTOCOL_ID";
	public static final String PROTOCOL_TIME = "PROTOCOL_TIME";
	/**
	 * Shared with Assertion so that one version key serves assertions and protocol messages.
	 */
	public static final String MAJOR_VERSION = Assertion.MAJOR_VERSION;
	public static final String IN_RESPONSE_TO = "IN_RESPONSE_TO";
	public static final String STATUS_CODE = "STATUS_CODE";
	/** ArrayList of assertion Elements */
	public static final String RESPONSE_ASSERTION = "RESPONSE_ASSERTION";
	public static final String AUTHN_QUERY_AUTHN_CONTEXT = "AUTHN_QUERY_AUTHN_CONTEXT";
	public static final String AUTHZ_QUERY_RESOURCE = "AUTHZ_QUERY_RESOURCE";
	public static final String AUTHZ_QUERY_ACTION = "AUTHZ_QUERY_ACTION";
	public static final String AUTHZ_QUERY_ACTION_NAMESPACE = "AUTHZ_QUERY_ACTION_NAMESPACE";
	public static final String AUTHZ_QUERY_EVIDENCE = "AUTHZ_QUERY_EVIDENCE";
	public static final String ATTRIB_QUERY_ATTRIB_NAME = "ATTRIB_QUERY_ATTRIB_NAME";
	public static final String ATTRIB_QUERY_ATTRIB_NAMESPACE = "ATTRIB_QUERY_ATTRIB_NAMESPACE";
}
