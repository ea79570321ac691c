/*
 * Holds the string names used for OpenID Connect handling: response_type combinations, dotted
 * openid.idtoken keys, scope names, authorization request parameter names and one internal storage
 * key. RESPONSE_TYPES is filled once by the static initializer with the five combined response
 * types declared at the top.
 */
package com.fenlefen.openidconnect.common;

import java.util.HashSet;
import java.util.Set;

public final class OpenIDConstants {

	/**
	 * Each value lists its words separated by single spaces in one fixed order.
	 */
	public static final String OPENID_RESPONSE_CODE_TOKEN = "code token";
	public static final String OPENID_RESPONSE_CODE_IDTOKEN = "code id_token";
	public static final String OPENID_RESPONSE_CODE_IDTOKEN_TOKEN = "code id_token token";

	public static final String OPENID_RESPONSE_IDTOKEN = "id_token";
	public static final String OPENID_RESPONSE_IDTOKEN_TOKEN = "id_token token";
	
	/**
	 * Membership is exact string equality, so token code is not a member although code token is;
	 * plain code and plain token are not members either.
	 */
	public static final Set<String> RESPONSE_TYPES = new HashSet<String>();
	
	/**
	 * These dotted names differ from the bare parameter names further down: OPENID_IDTOKEN is
	 * openid.idtoken while OPENID_ID_TOKEN is id_token.
	 */
	public static final String OPENID_IDTOKEN = "openid.idtoken";
	public static final String OPENID_IDTOKEN_STRING = "openid.idtoken.string";
	public static final String OPENID_IDTOKEN_CLAIM = "openid.idtoken.claim";
	public static final String OPENID_SUB_CLAIM = "openid.idtoken.sub";

	// scopes
	public static final String OPENID_SCOPE = "openid";
	/**
	 * openid is the scope that marks an OpenID Connect request; the other four name standard
	 * groups of user claims.
	 */
	public static final String OPENID_PROFILE_SCOPE = "profile";
	public static final String OPENID_EMAIL_SCOPE = "email";
	public static final String OPENID_ADDRESS_SCOPE = "address";
	public static final String OPENID_PHONE_SCOPE = "phone";



	// request parameters
	public static final String OPENID_NONCE = "nonce";
	/**
	 * OPENID_PAGE, OPENID_POPUP, OPENID_TOUCH and OPENID_WAP hold values of the display parameter
	 * rather than parameter names.
	 */
	public static final String OPENID_DISPLAY = "display";
	public static final String OPENID_PAGE = "page";
	public static final String OPENID_POPUP = "popup";
	public static final String OPENID_TOUCH = "touch";
	public static final String OPENID_WAP = "wap";
	public static final String OPENID_PROMPT = "prompt";
	public static final String OPENID_MAX_AGE = "max_age";
	public static final String OPENID_UI_LOCALES = "ui_locales";
	public static final String OPENID_ID_TOKEN_HINT = "id_token_hint";
	public static final String OPENID_LOGIN_HINT = "login_hint";
	public static final String OPENID_CLAIMS_LOCALES = "claims_locales";
	public static final String OPENID_USER_INFO = "user_info";
	public static final String OPENID_ID_TOKEN = "id_token";
	public static final String OPENID_REQUEST = "request";
	public static final String OPENID_REQUEST_URI = "request_uri";
	public static final String OPENID_REGISTRATION = "registration";
	public static final String OPENID_RESPONSE_MODE = "response_mode";
	public static final String OPENID_ACR_VALUES = "acr_values";
	public static final String OPENID_CLAIMS = "claims";

	// internalstorage
	public static final String INTERNALSTORAGE_OPENID_NONCE = "internalstorage.openid.nonce";
	
	static {
		// Runs once when the class initializes, so the set is populated before any code can read
		// it.
		RESPONSE_TYPES.add(OPENID_RESPONSE_CODE_TOKEN);
		RESPONSE_TYPES.add(OPENID_RESPONSE_CODE_IDTOKEN);
		RESPONSE_TYPES.add(OPENID_RESPONSE_CODE_IDTOKEN_TOKEN);
		RESPONSE_TYPES.add(OPENID_RESPONSE_IDTOKEN);
		RESPONSE_TYPES.add(OPENID_RESPONSE_IDTOKEN_TOKEN);
	}
}
