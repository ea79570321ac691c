package com.fenlefen.common.apiserver;

/** Constants of the client registry API. */
public final class BaseAPIPortalConstants {
	/** permission to change an application and its credentials */
	public static final String APP_PERMISSION_MANAGE = "manage";
	/** permission to read an application and its credentials */
	public static final String APP_PERMISSION_VIEW = "view";

	private BaseAPIPortalConstants() {
	}
}
