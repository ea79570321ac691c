/*
 * Shared string constants for certificate handling: names matching the XML Signature KeyInfo child
 * elements, entity and field names under which certificates are stored, store-type values for
 * local, HSM and OpenSSL storage, and engine names. All members are implicitly static and final,
 * as interface fields always are.
 */
package com.fenlefen.security.cert;

public interface CertificateConstants {
	public final static String KEYINFO = "KeyInfo";
	public final static String KEYNAME = "KeyName";
	public final static String RETRIEVAL = "RetrievalMethod";
	public final static String X509DATA = "X509Data";
	
	public final static String CERTIFICATES_ENTITY = "Certificates";
	public final static String CERTIFICATE_ENTITY = "Certificate";
	
	public final static String CERT_CONTENT_FIELD = "content";
	public final static String CERT_DNAME_FIELD = "dname";
	public final static String CERT_ALIAS_FIELD = "alias";
	public final static String CERT_KEY_FIELD   = "key";	
	public final static String CERT_KEYID_FIELD = "keyId";	
	public final static String CERT_ENGINE = "engine";
	public final static String CERT_STORE_TYPE_FIELD  = "storeType";
	public final static String CERT_STORE_TYPE_LOCAL  = "LOCAL";	
	public final static String CERT_STORE_TYPE_HSM  = "HSM";	
	public final static String CERT_STORE_TYPE_OPENSSL = "OPENSSL";
	public final static String CERT_STORE_ENGINE_VPKCS11 = "vpkcs11";
	public final static String CERT_STORE_VPKCS11_REALM = "certificateRealm";
	public final static String DEFAULT_ENGINE = "RAW";
}
