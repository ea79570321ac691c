package com.fenlefen.common.audit;

/**
 * Metadata keys shared across products.
 * 
 */
public class CommonMetadataKeys {
	/**
	 * User ID If the end user has logged into the system this is the ID of the
	 * user.
	 */
	public static final String keyUserId = "userID";

	/** Application ID */
	public static final String keyAppId = "applicationID";
}
