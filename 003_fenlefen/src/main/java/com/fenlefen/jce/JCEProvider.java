package com.fenlefen.jce;

import com.fenlefen.security.openssl.OpenSSLProvider;

import iaik.security.provider.IAIK;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.openjsse.net.ssl.OpenJSSE;

import java.security.GeneralSecurityException;
import java.security.Security;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The gateway's cryptographic providers: {@link #initialize()} installs the ones
 * the code asks for by name ("Fenlefen" for certificates, "IAIK", "BC" for PGP,
 * "OpenJSSE" for LDAP over TLS); PBKDF2 keys for
 * password hashes.
 */
public class JCEProvider {

	/** Installs the providers "Fenlefen", "IAIK", "BC" and "OpenJSSE", after those already installed, once. */
	public static synchronized void initialize() {
		// addProvider appends at the lowest preference, so providers already installed still win
		// for algorithms both offer. The name checks keep repeated calls from adding duplicates.
		if (Security.getProvider("Fenlefen") == null) {
			Security.addProvider(new OpenSSLProvider());
		}
		if (Security.getProvider("IAIK") == null) {
			Security.addProvider(new IAIK());
		}
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		if (Security.getProvider("OpenJSSE") == null) {
			Security.addProvider(new OpenJSSE());
		}
	}

	/** @return the PBKDF2 key (HMAC-SHA1) of the password, keyLength in bits */
	public static SecretKey generatePBKDF2Key(char[] password, byte[] salt, int iterations, int keyLength) throws GeneralSecurityException {
		// Uses the first installed provider offering PBKDF2WithHmacSHA1; keyLength 256 gives a
		// 32-byte key. A null or empty salt, or a non-positive iteration count or key length,
		// makes PBEKeySpec throw.
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password, salt, iterations, keyLength));
	}

	/** @return the PBKDF2 key (HMAC-SHA256) of the password, keyLength in bits */
	public static SecretKey generatePBKDF2KeySHA256(char[] password, byte[] salt, int iterations, int keyLength) throws GeneralSecurityException {
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password, salt, iterations, keyLength));
	}
}
