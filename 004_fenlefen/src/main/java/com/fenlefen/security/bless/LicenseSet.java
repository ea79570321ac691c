package com.fenlefen.security.bless;

/**
 * The licences kept in a directory, and the features they grant.
 * <p>
 * No licence can be verified in this build: the maker's signing key is not to be
 * had, so no feature is ever granted.
 */
public class LicenseSet {
	private final String dir;

	/** @param dir the directory holding the licence files */
	public LicenseSet(String dir) {
		this.dir = dir;
	}

	/**
	 * Tells whether a licence grants a feature the given value.
	 *
	 * @throws LicenseException always: no licence can be verified
	 */
	public boolean hasFeature(String name, String value) throws LicenseException {
		// The message names the feature, the value and the directory, so a log shows which check
		// was refused.
		throw new LicenseException("no licence can be verified (feature " + name + "=" + value + ", licences in " + dir + ")");
	}
}
