package com.fenlefen.kps.impl;

import com.fenlefen.kps.BadId;

/** Checks aliases and makes identifiers that Cassandra accepts. */
public class Validator {

	/** An alias names a store in REST paths and selectors: it may not be empty or hold '/' or blanks. */
	public static void validateAlias(String alias) throws BadId {
		// Null is tested first so that matches is never called on null. The pattern itself already
		// rejects the empty string.
		if (alias == null || alias.isEmpty() || !alias.matches("[^/\\s]+")) {
			throw new BadId("Invalid alias: '" + alias + "'. An alias may not be empty or contain '/' or white space.");
		}
	}

	/** @return the text in lower case with every character other than a-z, 0-9 and '_' replaced by '_' */
	public static String createSafeId(String id) {
		// Example: "My-Store 1" becomes "my-store 1" in lower case, then "my_store_1". A null id
		// throws NullPointerException.
		StringBuilder result = new StringBuilder(id.length());
		for (char c : id.toLowerCase().toCharArray()) {
			result.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' ? c : '_');
		}
		return result.toString();
	}

	/** @return the safe id, cut to at most maxLength characters */
	public static String createSafeId(String id, int maxLength) {
		String result = createSafeId(id);
		// The cut is made after replacing characters. Example: "my_store_1" with maxLength 5 gives
		// "my_st".
		return result.length() > maxLength ? result.substring(0, maxLength) : result;
	}
}
