/*
 * Adds optional log signing to the empty logger base. configureSigner reads the signingCert
 * reference from the entity, loads that certificate and its private key from the certificate
 * store, and records whether signing is on. Subclasses read the key and certificate through the
 * accessors.
 */
package com.fenlefen.log;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.trace.Trace;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public abstract class PersistentLogger extends LoggerAdapter {
	public static final String SIGNATURE_URI_STEM = "FenlefenSecure:msg:";

	protected boolean signing;
	protected PersonalInfo signerInfo;
	private PrivateKey logSignKey;
	private X509Certificate X509cert;

	protected boolean configureSigner(EntityStore es, Entity entity) throws EntityStoreException{
		ESPK signingCertPk = (ESPK)entity.getReferenceValue("signingCert");
		// Identity comparison against the null reference key; on a match signing is switched off,
		// but a key and certificate from an earlier call stay in place.
		if (signingCertPk == EntityStore.ES_NULL_PK) {
			signing = false;
		} else {
			signerInfo = CertStore.getInstance().getPersonalInfo(signingCertPk);
			X509Certificate cert = signerInfo.certificate;
			PrivateKey key = (PrivateKey)signerInfo.privateKey;
			logSignKey = key;
			X509cert = cert;
			Trace.info("PersistentLogger: Using  (" + cert.getSubjectDN().getName() + ") for signing log.");
			signing = true;
		}
		Trace.debug("PersistentLogger.configure: signing=" + signing);
		return signing;
	}

	/**
	 * Maps null to the empty string and returns any other value unchanged.
	 */
	protected String notNull(String val) {
		return val == null ? "" : val;
	}

	protected PrivateKey getLogSignKey() {
		return logSignKey;
	}

	public X509Certificate getX509cert() {
		return X509cert;
	}
}
