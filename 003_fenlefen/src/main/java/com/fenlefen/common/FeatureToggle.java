package com.fenlefen.common;

import com.fenlefen.trace.Trace;

/**
 * <p>
 * By default, the feature is disabled.
 * It is possible to enable the feature changing a system property or an
 * environement variable according to a defined naming convention.
 * </p>
 * <p>
 * The feature is enabled if either the legacy property or the
 * "APIGW_TOGGLE_FEATURE_" prefixed name is set to true, so legacy
 * enablement is supported in the production state as well.
 * </p>
 */
public class FeatureToggle {

	private final boolean productionToggle;
	/**
	 * Computed once in the constructor, so property or environment changes made afterwards are not
	 * seen.
	 */
	private final boolean enabled;
	private final String fullName;
	private final String legacyProperty;

	protected FeatureToggle(boolean productionToggle, String legacyProperty, String featureName) {
		this.productionToggle = productionToggle;
		this.legacyProperty = legacyProperty;
		// For example, featureName "X" is looked up as APIGW_TOGGLE_FEATURE_X.
		this.fullName = "APIGW_TOGGLE_FEATURE_" + featureName;
		// Disjunction of below sources
		this.enabled = getBoolPropOrEnv(legacyProperty) || getBoolPropOrEnv(fullName);
		if (Trace.isDebugEnabled()) {
			Trace.debug(this.toString());
		}
	}

	/**
	 * Get a boolean state from system properties and environment variables.
	 *
	 * @param fullName Name of the system property of the environment variable.
	 * @return true if a boolean is retrived from an existing component and has positive value.
	 *         false otherwise, included when no component matching names has been retrieved.
	 */
	protected boolean getBoolPropOrEnv(String fullName) {
		// A null name gives false. Otherwise the environment value counts only if it equals "true"
		// ignoring case, and Boolean.getBoolean applies the same rule to the system property.
		return ((null != fullName) && (Boolean.valueOf(System.getenv(fullName)) || Boolean.getBoolean(fullName)));
	}

	public FeatureToggle(String featureName) {
		// No legacy name is given, so only the prefixed name can enable the feature.
		this(false, null, featureName);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void throwIfDisabled() {
		if (!isEnabled()) {
			throw new IllegalStateException("Feature is toggled off: " + this);
		}
	}

	@Override
	public String toString() {
		return "FeatureToggle [productionToggle=" + this.productionToggle +
				", enabled=" + enabled +
				", fullName=" + fullName +
				", legacyProperty=" + legacyProperty +
				"]";
	}
}
