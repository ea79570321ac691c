/*
 * Builds a SAML assertion as a map of values under the key constants below. The map is handed
 * whole to the formatter, which writes the XML. The constructor fills in the ID, issue time and
 * version. The setters put paired values, and any later call replaces the earlier ones. Each
 * subclass adds its statement's keys and picks the formatter method that reads them.
 */
package com.fenlefen.security.saml;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.saml.SamlFormatterBase;
import com.fenlefen.common.util.DateUtility;
import com.fenlefen.common.util.IDGenerator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A SAML assertion being made: its data, kept under the keys that the SAML
 * formatters read, and written as XML by the formatter of its SAML version.
 * The subclasses add the statement of each assertion type.
 */
public abstract class Assertion
{
	// keys of the assertion data
	public static final String ASSERTION_ID = "ASSERTION_ID";
	public static final String ASSERTION_TIME = "ASSERTION_TIME";
	public static final String MAJOR_VERSION = "MAJOR_VERSION";
	public static final String ISSUER_ID = "ISSUER_ID";
	public static final String ISSUER_ID_FORMAT = "ISSUER_ID_FORMAT";
	public static final String NOT_BEFORE = "NOT_BEFORE";
	public static final String NOT_AFTER = "NOT_AFTER";
	public static final String SUBJECT_ID = "SUBJECT_ID";
	public static final String SUBJECT_ID_FORMAT = "SUBJECT_ID_FORMAT";
	public static final String SUBJECT_CONFIRMATION_METHOD = "SUBJECT_CONFIRMATION_METHOD";
	public static final String SUBJECT_CONFIRMATION_CERT = "SUBJECT_CONFIRMATION_CERT";
	public static final String SUBJECT_CONFIRMATION_KEYNAME = "SUBJECT_CONFIRMATION_KEYNAME";
	public static final String SUBJECT_CONFIRMATION_PUBLIC_KEY = "SUBJECT_CONFIRMATION_PUBLIC_KEY";
	public static final String SUBJECT_CONFIRMATION_KEY_INFO = "SUBJECT_CONFIRMATION_KEY_INFO";
	public static final String HOLDER_OF_KEY_KEY_INFO_ID = "HOLDER_OF_KEY_KEY_INFO_ID";
	/**
	 * Authentication statement values, set by AuthenticationAssertion.
	 */
	public static final String AUTHN_INSTANT = "AUTHN_INSTANT";
	public static final String AUTHN_METHOD = "AUTHN_METHOD";
	public static final String IP_ADDRESS = "IP_ADDRESS";
	public static final String DNS_ADDRESS = "DNS_ADDRESS";
	/**
	 * Authorization decision values, set by AuthorizationAssertion. The action key holds a list.
	 */
	public static final String AUTHZ_DECISION = "AUTHZ_DECISION";
	public static final String AUTHZ_RESOURCE = "AUTHZ_RESOURCE";
	public static final String AUTHZ_ACTION = "AUTHZ_ACTION";
	public static final String AUTHZ_ACTION_NAMESPACE = "AUTHZ_ACTION_NAMESPACE";
	/**
	 * Attribute statement values. Each of these keys holds a list, and AttributeAssertion keeps
	 * the lists aligned by index.
	 */
	public static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
	public static final String ATTRIBUTE_NAMESPACE = "ATTRIBUTE_NAMESPACE";
	public static final String ATTRIBUTE_VALUE = "ATTRIBUTE_VALUE";
	/** Boolean: indent the XML written */
	public static final String READABLE_FORMAT = "READABLE_FORMAT";

	// subject confirmation methods (SAML 1.1 core 5.1, SAML 2.0 profiles 3)
	public static final String SUBJ_CONF_HOLDER_OF_KEY_VERSION_1_0 = "urn:oasis:names:tc:SAML:1.0:cm:holder-of-key";
	public static final String SUBJ_CONF_SENDER_VOUCHES_VERSION_1_0 = "urn:oasis:names:tc:SAML:1.0:cm:sender-vouches";
	public static final String SUBJ_CONF_SAML_ARTIFACT_VERSION_1_0 = "urn:oasis:names:tc:SAML:1.0:cm:artifact";
	public static final String SUBJ_CONF_BEARER_VERSION_1_0 = "urn:oasis:names:tc:SAML:1.0:cm:bearer";
	public static final String SUBJ_CONF_HOLDER_OF_KEY_VERSION_2_0 = "urn:oasis:names:tc:SAML:2.0:cm:holder-of-key";
	public static final String SUBJ_CONF_SENDER_VOUCHES_VERSION_2_0 = "urn:oasis:names:tc:SAML:2.0:cm:sender-vouches";
	public static final String SUBJ_CONF_BEARER_VERSION_2_0 = "urn:oasis:names:tc:SAML:2.0:cm:bearer";

	/**
	 * Shared with the subclasses, which put their own lists here and keep appending to them, so
	 * the formatter sees every addition. It is a plain HashMap and takes null values.
	 */
	protected final Map<String, Object> data = new HashMap<String, Object>();
	protected final SamlFormatterBase formatter;

	protected Assertion(SamlFormatterBase formatter) throws FenlefenException
	{
		this.formatter = formatter;
		// Each assertion gets a fresh ID from IDGenerator.
		data.put(ASSERTION_ID, IDGenerator.getSingleID());
		// The argument 0 is used here, while setValidity passes the epoch milliseconds of its
		// dates.
		data.put(ASSERTION_TIME, DateUtility.getZuluString(0));
		// Stored under the same key that Request.MAJOR_VERSION uses.
		data.put(MAJOR_VERSION, "2.0");
	}

	public void setNameIdentifier(String name, String format)
	{
		data.put(SUBJECT_ID, name);
		data.put(SUBJECT_ID_FORMAT, format);
	}

	public void setIssuer(String issuer, String format)
	{
		data.put(ISSUER_ID, issuer);
		data.put(ISSUER_ID_FORMAT, format);
	}

	/** Sets the NotBefore and NotOnOrAfter conditions. */
	public void setValidity(Date from, Date to) throws FenlefenException
	{
		// Both dates are converted from epoch milliseconds, so a null date throws
		// NullPointerException.
		data.put(NOT_BEFORE, DateUtility.getZuluString(from.getTime()));
		data.put(NOT_AFTER, DateUtility.getZuluString(to.getTime()));
	}

	/** @return the assertion as an element of the formatter's document */
	public abstract Element getAssertion();

	/** @return 1 authentication, 2 authorization decision, 3 attribute */
	public abstract int getAssertionType();
}
