package com.fenlefen.jose.crypto;

/**
 * The JWS signature algorithms, by the name that the JOSE header's "alg" carries.
 */
public enum SignatureAlgorithm {
	HS256,
	RS256,
	HS1,
	RS1;

	/**
	 * @return the value for the "alg" field of a JOSE header
	 */
	public String getNameForJson() {
		// The constant name is the "alg" value, so renaming a constant changes the header.
		return name();
	}
}
