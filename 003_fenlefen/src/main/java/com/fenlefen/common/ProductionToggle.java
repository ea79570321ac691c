package com.fenlefen.common;

/**
 * Class providing core general consideration of a component toggle. This is according
 * to the "Production" state, therefore retro-compatibility is made available (disjunction
 * between the legacy property and the feature name for enabling the feature).
 *
 * Note: retro-compatibility is made available in static way via the super constructor call
 * from this class.
 */
public class ProductionToggle extends FeatureToggle {

	public ProductionToggle(String legacyProperty, String featureName) {
		// The true flag shows up in toString. Enablement still follows the legacy-or-prefixed rule
		// in FeatureToggle.
		super(true, legacyProperty, featureName);
	}

	public ProductionToggle(String featureName) {
		this(null, featureName);
	}
}
