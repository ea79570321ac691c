package com.fenlefen.apiportal.api;

/** The API call being served: the version segment of the portal API's path. */
public final class PortalApiCallContext {
	/** the portal API version this gateway serves (/api/portal/v1.1) */
	private static final String VERSION_URI = "v1.1";

	private PortalApiCallContext() {
	}

	public static String getVersionUri() {
		// Always v1.1, since nothing per call is stored.
		return VERSION_URI;
	}
}
