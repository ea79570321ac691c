package com.fenlefen.kps;

import java.util.HashMap;
import java.util.Map;

/**
 * What the stores of a model share: the password cipher ("passwordCipher", an
 * {@link Encoder}), the configuration ("entityStore") and the directory for data
 * files ("confDir").
 */
public class Context {
	/**
	 * One mutable map shared by every store of the model; get returns it, not a copy.
	 */
	private final Map<String, Object> values = new HashMap<String, Object>();

	public Map<String, Object> get() {
		return values;
	}
}
