package com.fenlefen.common.audit;

/**
 * API Management event IDs shared across products.
 * 
 */
public class CommonEventIds {
	/**
	 * User session was logged in.
	 * 
	 * Metadata
	 * <ul>
	 * <li>{@link com.fenlefen.common.audit.CommonMetadataKeys#keyUserId keyUserId}: The ID of the user
	 * who logged in.</li>
	 * <li>{@link com.fenlefen.common.audit.CommonMetadataKeys#keyAppId keyAppId}: The ID
	 * of the application through which the user logged in.</li>
	 * </ul>
	 */
	public static final int USER_LOGGED_IN = 107;
	
	/**
	 * An application was created.
	 * 
	 * Metadata
	 * <ul>
	 * <li>{@link com.fenlefen.common.audit.CommonMetadataKeys#keyAppId keyAppId}: The ID
	 * of the application.</li>
	 * </ul>
	 */
	public static final int APPLICATION_CREATED = 500;

	/**
	 * An application was modified.
	 * 
	 * Metadata
	 * <ul>
	 * <li>{@link com.fenlefen.common.audit.CommonMetadataKeys#keyAppId keyAppId}: The ID
	 * of the application.</li>
	 * </ul>
	 */
	public static final int APPLICATION_MODIFIED = 501;

	/**
	 * An application was disabled.
	 * 
	 * Metadata
	 * <ul>
	 * <li>{@link com.fenlefen.common.audit.CommonMetadataKeys#keyAppId keyAppId}: The ID
	 * of the application.</li>
	 * </ul>
	 */
	public static final int APPLICATION_DISABLED = 505;

	/**
	 * An application was deleted.
	 * 
	 * Metadata
	 * <ul>
	 * <li>{@link com.fenlefen.common.audit.CommonMetadataKeys#keyAppId keyAppId}: The ID
	 * of the application.</li>
	 * </ul>
	 */
	public static final int APPLICATION_DELETED = 506;
	
	/**
	 * Falls in the 5xx range with the other application events. All these ids are compile-time
	 * constants, so callers inline the number and see a change only after they are recompiled.
	 */
	public static final int APPLICATION_IMPORT = 517;

	/**
	 * Event Type 2406 marks the end of the session.
	 */
	public static final int SESSION_TERMINATED = 2406;
}
