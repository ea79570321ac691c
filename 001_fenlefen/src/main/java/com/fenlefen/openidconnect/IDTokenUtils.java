/*
 * Computes a left-half hash string from a token value: the public method strips surrounding quotes
 * and takes US-ASCII bytes, then the private overload picks a digest from the signing algorithm,
 * hashes, keeps the first half and base64url-encodes it. Only HS256 and RS256 produce a value;
 * every other algorithm logs an error and returns null.
 */
package com.fenlefen.openidconnect;

import com.fenlefen.jose.crypto.SignatureAlgorithm;
import com.fenlefen.trace.Trace;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;

/**
 * Utilities classes for IDToken parsing/creation.
 *
 */
public class IDTokenUtils {

	/**
	 * Returns the base-64 url-encoded string which is a left half hash of the passed value.
	 */
	public static String getHash(SignatureAlgorithm signingAlg,
			String value) {

		// A null value fails here in replaceAll. Characters outside US-ASCII become '?' bytes, so
		// the hash covers that substitution.
		byte[] tokenBytes = getAsciiBytesForString(value);

		return getHash(signingAlg, tokenBytes);
	}

	private static String getHash(SignatureAlgorithm signingAlg,
			byte[] bytes) {
		String hashAlgorithm = null;
		switch (signingAlg) {
		case HS256:
		case RS256:
			hashAlgorithm = "SHA-256";
			try {
				if (Trace.isDebugEnabled()) {
					Trace.debug("Creating a " + hashAlgorithm + " hash");
				}
				MessageDigest hash = MessageDigest.getInstance(hashAlgorithm);
				hash.reset();
				hash.update(bytes);
				byte[] hashBytes = hash.digest();
				// SHA-256 yields 32 bytes; copying the first 16 and encoding them without padding
				// gives a 22-character string.
				byte[] hashBytesLeftHalf = Arrays.copyOf(hashBytes,
						hashBytes.length / 2);
				String encodedHash = Base64
						.encodeBase64URLSafeString(hashBytesLeftHalf);
				return encodedHash;
			} catch (NoSuchAlgorithmException e) {
				Trace.error("No such algorithm error: ", e);
				// A missing digest is logged and reported as null rather than thrown, so callers
				// must check for null.
				return null;
			}
		case RS1:
		case HS1:
			hashAlgorithm = "SHA-1";
			break;
		default:
			break;
		}
		// Reached by every algorithm other than HS256 and RS256, including HS1 and RS1.
		Trace.error("Unsupported hash algorithm:" + signingAlg);
		return null;
	}

	/**
	 * Strips one leading and one trailing double quote and returns the US-ASCII bytes.
	 */
	private static byte[] getAsciiBytesForString(String value) {
		// Only one quote at the very start and one at the very end are removed, so inner quotes
		// stay: "ab"c" becomes ab"c.
		String withoutBeginEndQuotes = value.replaceAll("^\"|\"$", "");
		return withoutBeginEndQuotes.getBytes(StandardCharsets.US_ASCII);
		
	}
}
