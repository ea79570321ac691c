/*
 * Pairs a certificate chain with its private key, loaded either from a JDK keystore file or from
 * the CertStore. The public factories resolve a distinguished name, an entity key or a
 * PersonalInfo through CertStore.getInstance(), and all of them end in getCert. getCert checks the
 * pair and converts the key with the RSA KeyFactory. The constructor rejects a null or empty chain
 * and a null key, so every instance holds both.
 */
package com.fenlefen.common.ldap;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.security.cert.PrincipalFactory;
import com.fenlefen.store.cert.CertStore;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Properties;

public class Credentials
{
	public X509Certificate[] chain;
	public PrivateKey key;

	public String toString() {
		StringBuilder result = new StringBuilder();
		
		result.append("\nCerts:\n");
		for (X509Certificate cert : chain) {
			result.append("Java class: " + cert.getClass().getName());
			result.append(cert + "\n");
		}
		result.append("\nPrivate key:\n");
		result.append("Java class: " + key.getClass().getName());
		result.append(key);
		
		return result.toString();
	}

	/**
	 * Uses the platform default keystore type and the same password for the store and the key.
	 * Only the first certificate of the alias chain is kept, and an unknown alias gives a null
	 * chain, so chain[0] throws a NullPointerException.
	 */
	public static Credentials getJDKCredentials(String keystorePath, String alias, String password)
	throws Exception {
	    	File file = new File(keystorePath);
	    	KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
	    	ks.load(new FileInputStream(file), password.toCharArray());
	    	Certificate[] chain = ks.getCertificateChain(alias);

	    	X509Certificate[] x509cert = new X509Certificate[1];
	    	x509cert[0] = (X509Certificate)chain[0];
	    	Credentials cert = new Credentials(x509cert, (PrivateKey) ks.getKey(alias, password.toCharArray()));
	    	return cert;
	}

	/**
	 * Opens the entity store at certStorePath and configures a new CertStore from its first
	 * Certificates child; getCert then looks the name up through CertStore.getInstance(), not
	 * through the object created here.
	 */
	public static Credentials getFenlefenCredentials(String certStorePath, String dname)
	throws Exception
	{

		EntityStore store = EntityStoreFactory.getInstance().getEntityStoreForURL(certStorePath);
		store.connect(certStorePath, new Properties());
		// next() throws NoSuchElementException when the store has no Certificates entity.
		ESPK certificatesESPK = (ESPK) store.listChildren(store.getRootPK(), store.getTypeForName("Certificates")).iterator().next();
		Entity certificates = store.getEntity(certificatesESPK);

		new CertStore().configure(new SolutionPack(store, new PasswordCipher(""), null), certificates);

		Principal principal = PrincipalFactory.createPrincipal(dname);
		return getCert(principal);
	}

	/**
	 * Relies on CertStore.getInstance() already being configured when this is called.
	 */
	public static Credentials getFenlefenCredentials(String dname)
	throws EntityStoreException
	{
		Principal principal = PrincipalFactory.createPrincipal(dname);
		return getCert(principal);
	}

	public static Credentials getFenlefenCredentials(ESPK certificateReference)
	throws EntityStoreException
	{
			if (certificateReference == null)
				throw new RuntimeException("certificateReference is null");

			// Compared by reference, so only the ES_NULL_PK object itself is rejected here.
			if (certificateReference == EntityStore.ES_NULL_PK)
				throw new RuntimeException("certificateReference is EntityStore.ES_NULL_PK");

			PersonalInfo persInfo = CertStore.getInstance().getPersonalInfo( certificateReference );
			return getCert(persInfo);
	}

	public static Credentials getFenlefenCredentials(PersonalInfo personalInfo)
	throws EntityStoreException
	{
		return getCert(personalInfo);
	}

	/**
	 * Private, so every instance comes from the static factories and passes these checks.
	 */
	private Credentials(X509Certificate[] chain, PrivateKey key)
	{
		if (chain == null) {
			throw new IllegalArgumentException("Certificate chain is null");
		}
		if (chain.length == 0) {
			throw new IllegalArgumentException("Certificate chain is empty");
		}
		if (key == null) {
			throw new IllegalArgumentException("Private key not specified.");
		}
		this.chain = chain;
		this.key = key;
	}

	private static Credentials getCert(Principal principal)
	throws EntityStoreException
	{
			PersonalInfo persInfo = CertStore.getInstance().getPersonalInfo( principal );
			return getCert(persInfo);
	}

	/**
	 * The constructor runs first, so a missing chain or key surfaces as IllegalArgumentException.
	 * That, and a non-RSA key rejected by translateKey, are both rethrown as EntityStoreException
	 * with the key-translation message.
	 */
	private static Credentials getCert(PersonalInfo persInfo)
	throws EntityStoreException
	{
		try {
			Credentials cert = new Credentials(persInfo.chain, persInfo.privateKey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PrivateKey rsaPrivateKey = (PrivateKey) keyFactory.translateKey(cert.key);
			cert.key = rsaPrivateKey;

			return cert;

		} catch (Exception e) {
			throw new EntityStoreException("Error translating private key", e);
		} 
	}
}
