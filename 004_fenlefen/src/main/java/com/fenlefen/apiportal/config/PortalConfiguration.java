package com.fenlefen.apiportal.config;

/**
 * The configuration of API management (the API portal). This gateway has no API
 * management module, so there is no configuration: {@link #getInstance()} is null.
 */
public final class PortalConfiguration {
	/**
	 * Never assigned, so getInstance always returns null and callers must handle null.
	 */
	private static PortalConfiguration instance;

	private PortalConfiguration() {
	}

	/** @return the loaded API management configuration, null when API management is not installed */
	public static PortalConfiguration getInstance() {
		return instance;
	}
}
