/*
 * Shared constants for XML encryption and decryption options: "1"/"0" string switches, bit values
 * for choosing user attributes, and the XML Encryption namespace, which is used to build an XPath
 * that selects encrypted nodes.
 */
package com.fenlefen.common.crypto;

public interface CryptoConstants {
	public enum EncryptNodeType {
		element,
		content;
	}

	
	//
	// Common decryption constants
	//
	public static final String FLAG_SELECT_ALL_ENCRYPTED_NODES  	   = "##ALL_ENC_NODES##";
	public static final String DECRYPT_FAIL_ON_ERROR_ON				   = "1";
	public static final String DECRYPT_FAIL_ON_ERROR_OFF			   = "0";
	public static final String DECRYPT_ROUTE_USE_ORIGINAL			   = "1";
	public static final String DECRYPT_ROUTE_USE_DECRYPTED			   = "2";

	
	//
	// Common encryption constants
	//
	public static final int 	   USER_ALL_ATTRIBUTES 			   = 0xFFFF;
	/**
	 * Each attribute is a distinct power of two, so values can be OR-ed into one mask;
	 * USER_ALL_ATTRIBUTES (0xFFFF) sets all low 16 bits and so covers every one of them.
	 */
	public static final int 	   USER_ATTRIBUTE_NONE 			   = 1;
	public static final int 	   USER_ATTRIBUTE_USERNAME 		   = 2;
	public static final int 	   USER_ATTRIBUTE_X509 			   = 4;
	public static final int 	   USER_ATTRIBUTE_DISTINGUISHED_NAME   = 8;
	public static final int 	   USER_ATTRIBUTE_COMMON_NAME 		   = 16;
	/**
	 * 32 is the bit after COMMON_NAME (16).
	 */
	public static final int 	   USER_ATTRIBUTE_NEXT				   = 32;
	
	public static final String ENCRYPT_CANONICALISE_ON		   = "1";
	public static final String ENCRYPT_CANONICALISE_OFF		   = "0";
	public static final String ENCRYPT_TIMESTAMP_ON			   = "1";
	public static final String ENCRYPT_TIMESTAMP_OFF		   = "0";
	
	public static final String ENC_NAMESPACE_PREFIX			   = "enc";
	public static final String ENC_NAMESPACE_URI			   = "http://www.w3.org/2001/04/xmlenc#";
	
	/**
	 * Resolves to "//enc:EncryptedData"; it matches only if the evaluating XPath binds the enc
	 * prefix to ENC_NAMESPACE_URI.
	 */
	public static final String ALL_ENCRYPTED_NODES_XPATH	   ="//" + 
																ENC_NAMESPACE_PREFIX +
																":EncryptedData";



}
