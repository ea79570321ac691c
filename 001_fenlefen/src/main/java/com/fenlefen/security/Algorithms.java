/*
 * Builds static lookup tables that map short algorithm names to XML signature, canonicalization
 * and encryption algorithm URIs, all filled once in the static initializer when the class loads.
 * The combined signature table is built by copying the asymmetric and symmetric tables, so it must
 * be filled after both of them.
 */
package com.fenlefen.security;

import java.util.Hashtable;

/**
 * All members are static and the tables are public and mutable, so any caller's put or remove
 * changes what every later lookup sees.
 */
public class Algorithms {

	/**
	 * <p>
	 * Holds a map of all asymmetric signature algorithms.
	 * </p>
	 */
	public static Hashtable<String, Object> asymmetricSigAlgorithms = new Hashtable<String, Object>();
	
	/**
	 * <p>
	 * Holds a map of all symmetric signature algorithms
	 * </p>
	 */
	public static Hashtable<String, Object> symmetricSigAlgorithms = new Hashtable<String, Object>();
	
	/**
	 * <p>
	 * Holds a map of all signature algorithms
	 * </p>
	 */
	public static Hashtable<String, Object> sigAlgorithms = new Hashtable<String, Object>();
	
	/**
	 * <p>
	 * Holds a map of all canonicalization algorithms
	 * </p>
	 */
	public static Hashtable<String, Object> canoAlgorithms = new Hashtable<String, Object>();
	
	/**
	 * <p>
	 * Holds a map of all encryption algorithms
	 * </p>
	 */
	public static Hashtable<String, Object> encAlgorithms = new Hashtable<String, Object>();
	
	static {
		// Keys are short names and values are URI strings held as Object, so readers must cast.
		// This table gets eleven entries: five RSA, one DSA and five ECDSA.
		asymmetricSigAlgorithms.put("RsaSha1", "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		asymmetricSigAlgorithms.put("RsaSha224", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224");
		asymmetricSigAlgorithms.put("RsaSha256", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		asymmetricSigAlgorithms.put("RsaSha384", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384");
		asymmetricSigAlgorithms.put("RsaSha512", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
		asymmetricSigAlgorithms.put("DsaSha1", "http://www.w3.org/2000/09/xmldsig#dsa-sha1");
		asymmetricSigAlgorithms.put("EcdsaSha1",  "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1");
		asymmetricSigAlgorithms.put("EcdsaSha224","http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224");
		asymmetricSigAlgorithms.put("EcdsaSha256","http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256");
		asymmetricSigAlgorithms.put("EcdsaSha384","http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384");
		asymmetricSigAlgorithms.put("EcdsaSha512","http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512");
		
		// Five HMAC entries, one per digest size from SHA-1 to SHA-512.
		symmetricSigAlgorithms.put("HmacSha1","http://www.w3.org/2000/09/xmldsig#hmac-sha1");
		symmetricSigAlgorithms.put("HmacSha224","http://www.w3.org/2001/04/xmldsig-more#hmac-sha224");
		symmetricSigAlgorithms.put("HmacSha256","http://www.w3.org/2001/04/xmldsig-more#hmac-sha256");
		symmetricSigAlgorithms.put("HmacSha384","http://www.w3.org/2001/04/xmldsig-more#hmac-sha384");
		symmetricSigAlgorithms.put("HmacSha512", "http://www.w3.org/2001/04/xmldsig-more#hmac-sha512");
		
		// putAll copies only the entries present at this moment, so this must follow both fills.
		// The key sets do not overlap, so the result holds 11 + 5 = 16 entries.
		sigAlgorithms.putAll(asymmetricSigAlgorithms);
		sigAlgorithms.putAll(symmetricSigAlgorithms);
		
		canoAlgorithms.put("C14n", "http://www.w3.org/2001/10/xml-c14n#");
		canoAlgorithms.put("ExC14n", "http://www.w3.org/2001/10/xml-exc-c14n#");
		
		// All four encryption URIs name CBC-mode ciphers.
		encAlgorithms.put("Aes128", "http://www.w3.org/2001/04/xmlenc#aes128-cbc");
		encAlgorithms.put("Aes192", "http://www.w3.org/2001/04/xmlenc#aes192-cbc");
		encAlgorithms.put("Aes256", "http://www.w3.org/2001/04/xmlenc#aes256-cbc");
		encAlgorithms.put("TripleDes", "http://www.w3.org/2001/04/xmlenc#tripledes-cbc");
	}
	
}
