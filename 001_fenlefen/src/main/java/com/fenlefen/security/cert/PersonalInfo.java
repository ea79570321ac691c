/*
 * Holds a certificate, its chain and private key, along with the entity-store keys of the
 * certificate and its issuer, and installs them as an SSL context identity.
 */
package com.fenlefen.security.cert;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.security.ssl.SSLContext;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class PersonalInfo {
	public X509Certificate certificate;
	public X509Certificate[] chain;
	public PrivateKey privateKey;

	public ESPK entity = EntityStore.ES_NULL_PK;
	public ESPK issuerPk = EntityStore.ES_NULL_PK;
	public String issuerDNameSerial;

	/**
	 * The chain is passed only when issuerPk is not the very ES_NULL_PK reference; otherwise the
	 * identity is set without a chain.
	 */
	public void useForId(SSLContext ctx, String alias) {
		ctx.setId(certificate, privateKey, alias, issuerPk != EntityStore.ES_NULL_PK ? chain : null);
	}
}
