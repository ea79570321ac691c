package com.fenlefen.common.ldap;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.precipitate.ESSolutionPack;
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

/**
 * Wrapper for the certificate chain and private key forming
 * client credentials.
 */
public class Credentials {
	/** Certificate chain for client authentication */
	public X509Certificate[] chain;
	/** Private key for client authentication */
	public PrivateKey key;

	/** Generate a handy string representation of these credentials */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\nCerts:\n");
		// The constructor rejects a null or empty chain and a null key, so toString and equals
		// assume both are set.
		for (X509Certificate cert : chain) {
			sb.append("Java class: " + cert.getClass().getName());
			sb.append(cert + "\n");
		}
		sb.append("\nPrivate key:\n");
		sb.append("Java class: " + key.getClass().getName());
		sb.append(key);
		return sb.toString();
	}
	
	/** Are these credentials the same as another? */
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;

		if (!(obj instanceof Credentials))
			return false;
		
		Credentials other = (Credentials) obj;
		// Equal only if the key matches and every certificate matches at the same position.
		if (other.chain.length != chain.length)
			return false;
		
		if (!other.key.equals(key))
			return false;
		
		for (int i = 0; i < chain.length; ++i) {
			if (!other.chain[i].equals(chain[i]))
				return  false;
		}
		
		return true;
	}
	
	/**
	 * Read the named private key, using the supplied password, from the given
	 * Java keystore.
	 * 
	 * @param keyStore Absolute path to key store.
	 * @param alias The key alias to retrieve from the keystore.
	 * @param password Password required to load the keystore and retrieve the key.
	 */
	public static Credentials getJDKCredentials(String keyStore, String alias, String password) throws Exception
	{
		File f = new File(keyStore);
		
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream fis = new FileInputStream(f)) {
			ks.load(fis, password.toCharArray());

			Certificate[] chain = ks.getCertificateChain(alias);
			// Only the certificate at index 0 is kept; the rest of the stored chain is dropped.
			X509Certificate [] x509Chain = new X509Certificate[1];
			x509Chain[0] = (X509Certificate)chain[0];
			// The same password opens the keystore and the key entry.
			return new Credentials(x509Chain, (PrivateKey) ks.getKey(alias, password.toCharArray()));
		}
	}
	
	/**
	 * Return the credentials used by the named client identifier.
	 * 
	 * @param certStorePath Connect string to indentify the certificate store.
	 * @param dname Designated name to uniquely identify the client credentials.
	 * @throws Exception 
	 */
	public static Credentials getFenlefenCredentials(String certStorePath, String dname) throws Exception {
      EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(certStorePath);
      es.connect(certStorePath, new Properties());
      
      // The first child of type Certificates under the root is used. If there is none, next()
      // throws NoSuchElementException.
      ESPK certificatesESPK = es.listChildren(es.getRootPK(), es.getTypeForName("Certificates")).iterator().next();
      Entity certificates = es.getEntity(certificatesESPK);
      
      // A CertStore is configured from that Certificates entity before the principal is looked up.
      new CertStore().configure(new ESSolutionPack(es, new PasswordCipher((char[])null), null), certificates);
 
      Principal principal = PrincipalFactory.createPrincipal(dname);
      return getCert(principal);
	}
	
	/**
	 * Return the credentials used by the named client identifier.
	 * 
	 * @param dname Designated name to uniquely identify the client credentials.
	 */
	public static Credentials getFenlefenCredentials(String dname) throws EntityStoreException {
      // No store is connected here, unlike the two-argument overload; the lookup uses whatever
      // CertStore.getInstance() returns.
      Principal principal = PrincipalFactory.createPrincipal(dname);
      return getCert(principal);
	}
	
	/**
	 * Return the credentials used by the named client identifier.
	 * 
	 * @param certificateReference Entity PK identifying the certificate entity.
	 */
	public static Credentials getFenlefenCredentials(ESPK certificateReference) throws EntityStoreException {
		if (certificateReference == null) {
			throw new RuntimeException("certificateReference is null");
		}
		// Compared by reference with the store's null key.
		if (certificateReference == EntityStore.ES_NULL_PK) {
			throw new RuntimeException("certificateReference is EntityStore.ES_NULL_PK");
		}

		PersonalInfo persInfo = CertStore.getInstance().getPersonalInfo(certificateReference);
		return getCert(persInfo);
	}

	/**
     * Return the credentials used by the named client identifier.
     * 
     * @param personalInfo PersonalInfo uniquely identifying the client credentials.
     */
   public static Credentials getFenlefenCredentials(PersonalInfo personalInfo) throws EntityStoreException {
		return getCert(personalInfo);
   }

	/**
	 * Rejects a null chain, an empty chain or a null key with IllegalArgumentException.
	 */
	private Credentials(X509Certificate[] chain, PrivateKey key) {
		if (chain == null)
			throw new IllegalArgumentException("Certificate chain is null");
		if (chain.length == 0)
			throw new IllegalArgumentException("Certificate chain is empty");
		if (key == null)
			throw new IllegalArgumentException("Private key not specified.");
		
		this.chain = chain;
		this.key = key;
	}
	

	/**
	 * Return the credentials of the certificate identified by the given principal.
	 * @param principal naming dname of the certificate.
	 */
	private static Credentials getCert(Principal principal) throws EntityStoreException {
		PersonalInfo persInfo = CertStore.getInstance().getPersonalInfo(principal);
		return getCert(persInfo);
	}
	
	private static Credentials getCert(PersonalInfo persInfo) throws EntityStoreException {
		try {
			// A constructor rejection is also caught below, so a missing chain or key reaches
			// callers as EntityStoreException.
			Credentials cert = new Credentials(persInfo.chain, persInfo.privateKey);
			
			/* Keys other than OpenSSL keys are translated into the RSA key factory's form. */
			if (!(cert.key instanceof com.fenlefen.security.openssl.PrivateKey)) {
				// Any key that is not an OpenSSL key must be translatable by the RSA key factory.
				// Other algorithms make translateKey throw, which is rethrown as
				// EntityStoreException.
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				cert.key = (PrivateKey) keyFactory.translateKey(cert.key);
			}

			return cert;
		} catch (Exception e) {
			throw new EntityStoreException("Error translating private key", e);
		}
	}

}
