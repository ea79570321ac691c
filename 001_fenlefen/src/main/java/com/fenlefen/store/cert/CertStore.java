package com.fenlefen.store.cert;

import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.common.crypto.CertificateContainer;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.util.StringUtil;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.xes.PortableESPKFactory;
import com.fenlefen.runtime.interfaces.ServiceHelper;
import com.fenlefen.security.CertFactories;
import com.fenlefen.security.MinimalTrustManager;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.security.cert.PrincipalFactory;
import com.fenlefen.security.openssl.Engine;
import com.fenlefen.security.openssl.KeyType;
import com.fenlefen.security.openssl.OSSLPrincipal;
import com.fenlefen.security.openssl.UI;
import com.fenlefen.security.pem.PEM;
import com.fenlefen.system.Base64DecodingInputStream;
import com.fenlefen.trace.Trace;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.x509.X509ExtensionInitException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of a cert store which is queried during configuration. All the certificates within the configuration
 * are loaded into the cert store. CA certificates are not usually configured but required in order to build public
 * certificate chains. Non private certificate material is also stored in the certificate store for this purpose.
 * 
 * The class provides < principal, X509Certificate > lookup in order to support the handling of certificates provided in
 * non X509 formats in TLS.
 * 
 * The CA certificates within the configuration are loaded into the cert store as a group and not into sub certstores
 * used by individual listeners and connectors. This avoids having to include CA certs within the individual stores but
 * still allows private and non private certificate material to be stored together.
 * 
 */
public class CertStore implements LoadableModule, CertificateContainer {

	/**
	 * Standard CertPath encoding names accepted by CertificateFactory.generateCertPath.
	 */
	public static final String PKI_PATH_ENCODING = "PkiPath";
	public static final String PKCS7_ENCODING = "PKCS7";

	PasswordCipher cipher = null;

        /**
         * Keys are the subject principals as returned by getSubjectDN; each list keeps insertion
         * order.
         */
        private Map<Principal, List<PersonalInfo>> infoByPrincipalDName = new HashMap<Principal, List<PersonalInfo>>();

	/**
	 * Returns a live view of the subject map, not a snapshot.
	 */
	public Iterable<Map.Entry<Principal,List<PersonalInfo>>> getAll() {
		return infoByPrincipalDName.entrySet();
	}

	private Map<ESPK, PersonalInfo> espkToInfo;
	private Map<String, PersonalInfo> thumbprintToInfo;
	private Map<String, PersonalInfo> aliasToInfo;
	private Map<Principal, Map<String, PersonalInfo>> issuerPrincipalToMapOfIssuerSerialToInfo;
	private Map<String, List<PersonalInfo>> skiToInfo;

	private static CertStore instance = null;

	public static CertStore getInstance() {
		return instance;
	}

	private KeyStore keystore = null;

	public KeyStore getKeyStore() {
		return keystore;
	}

	/**
	 * One certificate per distinct thumbprint, in map order, in a new list on each call.
	 */
	public List<X509Certificate> getCerts() {
		ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
		for (PersonalInfo i : thumbprintToInfo.values()) {
			certs.add(i.certificate);
		}
		return certs;
	}

	/**
	 * Any type other than a certificate or byte array is decoded from its toString() form as
	 * base64.
	 */
	public static X509Certificate decodeCert(Object o) throws CertificateException {
		if (o instanceof X509Certificate) {
			return (X509Certificate) o;
		} else if (o instanceof byte[]) {
			return decodeCert((byte[]) o);
		} else {
			return decodeCert(o.toString());
		}
	}

	/**
	 * The first attempt reads the raw bytes, for DER or anything the factory accepts directly.
	 * Only if that fails are the bytes treated as base64 text.
	 */
	public static X509Certificate decodeCert(byte[] bytes) throws CertificateException {
		try {
			return (X509Certificate) CertFactories.defaultFactory.generateCertificate(new ByteArrayInputStream(bytes));
		} catch (CertificateException exp) {
			InputStream is = new Base64DecodingInputStream(new ByteArrayInputStream(bytes));
			return (X509Certificate) CertFactories.defaultFactory.generateCertificate(is);
		}
	}

	public static X509Certificate decodeCert(String base64) throws CertificateException {
		InputStream is = new Base64DecodingInputStream(new ByteArrayInputStream(base64.getBytes()));
		return (X509Certificate) CertFactories.defaultFactory.generateCertificate(is);
	}

	@SuppressWarnings("unchecked")
	public List<X509Certificate> convertCertPath(CertPath certPath) throws CertificateException {
		// Certificates are passed through unchanged; a non-X509 entry fails the cast.
		List<? extends Certificate> chain = certPath.getCertificates();
		List<X509Certificate> certs = new ArrayList<X509Certificate>(chain.size());
		for (int i = 0; i < chain.size(); i++) {
			X509Certificate sunCert = (X509Certificate) chain.get(i);
			X509Certificate opensslCert = sunCert;
			certs.add(opensslCert);
		}
		return certs;
	}

	static String removeIfPresentBeginCertEndCertTagsFromPEMCert(String certificate) {
		// The patterns also swallow whitespace after each marker. If replacement fails, the string
		// is returned as far as it was stripped.
		String BEGIN_CERT ="-----BEGIN CERTIFICATE-----\\s*";
		String END_CERT = "-----END CERTIFICATE-----\\s*";
		
		try {
			int originalCertLen = certificate.length();

			certificate = certificate.replaceAll(BEGIN_CERT, "");
			certificate = certificate.replaceAll(END_CERT, "");
			
			if (Trace.isDebugEnabled() && certificate.length()<originalCertLen) {
				Trace.debug("BEGIN CERT and/or END CERT tags have been removed from the PEM file");
			}

		} catch (Exception ex) {
			Trace.error("Invalid certificate contents. Exception thrown : " +  ex.getMessage());
		}
		
		return certificate;
	}
	
	/**
	 * Decode a string representation of a certificate path.
	 * 
	 * @param base64
	 *            base 64 encoded certificate[s]
	 * @param certPathEncoding
	 *            format in which certificate list is encoded, e.g."PkiPath" or "PKCS7"
	 * @return list of certificates
	 * @throws CertificateException
	 *             in case of any problems
	 */
	public List<X509Certificate> decodeCertPath(String base64, String certPathEncoding) throws CertificateException {
		return decodeCertPath(base64.getBytes(), certPathEncoding);
	}

	/**
	 * Decode a binary representation of a certificate path.
	 * 
	 * @param bytes
	 *            base 64 encoded certificate[s] as bytes
	 * @param certPathEncoding
	 *            format in which certificate list is encoded, e.g."PkiPath" or "PKCS7"
	 * @return list of certificates
	 * @throws CertificateException
	 *             in case of any problems
	 */
	public List<X509Certificate> decodeCertPath(byte[] bytes, String certPathEncoding) throws CertificateException {
		CertPath certPath = CertFactories.defaultFactory.generateCertPath(
				new Base64DecodingInputStream(new ByteArrayInputStream(bytes)), certPathEncoding);
		return convertCertPath(certPath);
	}

	/**
	 * Accepts any certificate input type and returns a certificate list. It does not matter if the certificate provided
	 * is a single certificate in X509Certificate, string or byte array form or a certificate chain / path in X509
	 * certificate array, List or encoded form.
	 * 
	 * @param certObj
	 *            single certificate, certificate chain or list of certificates
	 * @return a collection of certificates
	 * @throws CertificateException
	 *             see specific detailed messages from decodeCert if a certificate or collection of certificates cannot
	 *             be retrieved.
	 */
	public Collection<X509Certificate> getCertificates(Object certObj) throws CertificateException {
		// Decoding attempts run from the most to the least specific format. For a String: a single
		// base64 certificate, then PKCS7, then PkiPath (both with whitespace removed), then a
		// single certificate with PEM armour stripped. Only the last attempt's exception reaches
		// the caller. A byte array has no PEM fallback.
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		if (certObj != null) {
			if (certObj instanceof X509Certificate) {
				certificates.add((X509Certificate) certObj);
			} else if (certObj instanceof String) {
				// We don't know what type of encoding is used,
				// so we try different decoding methods and use the one that results
				// in a list of Certificates.
				try {
					certificates.add(decodeCert((String) certObj));
				} catch (CertificateException e) {
					try {
						certificates.addAll(decodeCertPath(StringUtil.removeWhiteSpaces((String) certObj), CertStore.PKCS7_ENCODING));
					} catch (CertificateException e2) {
						try {
							certificates.addAll(decodeCertPath(StringUtil.removeWhiteSpaces((String) certObj), CertStore.PKI_PATH_ENCODING));
						// 	checks if the certificate content contains BEGIN CERTIFICATE/END CERTIFICATE tags. If it does, removes them and retries the decoding
						} catch (CertificateException ex) {
								certificates.add(decodeCert(removeIfPresentBeginCertEndCertTagsFromPEMCert((String) certObj)));
						} 
					}
				}
			} else if (certObj instanceof byte[]) {
				// We don't know what type of encoding is used,
				// so we try different encodings and use the one that results
				// in a list of Certificates.
				try {
					certificates.add(decodeCert((byte[]) certObj));
				} catch (CertificateException e) {
					try {
						certificates.addAll(decodeCertPath((byte[]) certObj, CertStore.PKCS7_ENCODING));
					} catch (CertificateException e2) {
						certificates.addAll(decodeCertPath((byte[]) certObj, CertStore.PKI_PATH_ENCODING));
					}
				}
			} else if (certObj instanceof X509Certificate[]) {
				// Keep the order of the chain (user cert at top)
				X509Certificate[] certChain = (X509Certificate[]) certObj;
				for (int i = 0; i < certChain.length; i++) {
					certificates.add(certChain[i]);
				}
			} else if (certObj instanceof List) {
				List<?> certList = (List<?>) certObj;
				// The element type of the whole list is decided by its first element. A list of
				// any other element type, or an empty list, yields no certificates.
				if (certList.size() > 0) {
					Object listItem = certList.get(0);
					if (listItem instanceof X509Certificate) {
						@SuppressWarnings("unchecked")
						List<X509Certificate> singleCertList = (List<X509Certificate>) certList;
						for (X509Certificate cert : singleCertList) {
							certificates.add(cert);
						}
					} else if (listItem instanceof X509Certificate[]) {
						@SuppressWarnings("unchecked")
						List<X509Certificate[]> certChainList = (List<X509Certificate[]>) certList;
						for (X509Certificate[] certChain : certChainList) {
							// Keep the order of each chain (user cert at top)
							for (int i = 0; i < certChain.length; i++) {
								certificates.add(certChain[i]);
							}
						}
					}
				}
			}
		}

		// A null input, an unrecognised type or an empty collection all end here, so callers never
		// receive an empty collection.
		if (certificates.size() == 0) {
			throw new CertificateException("No certificates found");
		}
		return certificates;
	}

	public PersonalInfo getPersonalInfo(Principal dname) {
		// Only OSSLPrincipal and Name can be looked up; any other principal type is logged and
		// gives null. A Name is re-created from its encoding so that it can equal the stored keys.
		if (!(dname instanceof OSSLPrincipal)) {
			if (!(dname instanceof Name)) {
				Trace.error("cannot lookup type " + dname.getClass());
				return null;
			}
			// look up in the store is for a different kind of dname class, we have to
			// convert it to the kind the store uses.
			Name name = (Name) dname;
			dname = new OSSLPrincipal(name.getEncoded());
		}
                return selectPersonalInfo(infoByPrincipalDName.get(dname));
	}
        
       public List<PersonalInfo> getPersonalInfos(Principal dname) {
		if (!(dname instanceof OSSLPrincipal)) {
			if (!(dname instanceof Name)) {
				Trace.error("cannot lookup type " + dname.getClass());
				return null;
			}
			// look up in the store is for a different kind of dname class, we have to
			// convert it to the kind the store uses.
			Name name = (Name) dname;
			dname = new OSSLPrincipal(name.getEncoded());
		}
                return selectPersonalInfos(infoByPrincipalDName.get(dname));
	}

	/**
	 * If there is more than one certificate for a dname: - we look for the first (order in the
	 * store) valid cert for this dname, - if not found, the first cert for this dname i.e. the default cert for this
	 * dname.
	 * 
	 * @return a cert for a dname
	 */
	private PersonalInfo selectPersonalInfo(List<PersonalInfo> infosForDname) {
		if (infosForDname == null || infosForDname.size() == 0) {
			return null;
		}
		if (infosForDname.size() == 1) {
			return infosForDname.get(0);
		}
		// there is more than one cert for this dname
		if (Trace.isDebugEnabled()) {
			Trace.debug("There is more than one cert in cert store for the dname " + infosForDname.get(0).certificate.getSubjectDN() + ". Look for 1st valid cert.");
		}

		for (PersonalInfo info : infosForDname) {
			try {
				info.certificate.checkValidity();
			} catch (CertificateNotYetValidException | CertificateExpiredException e) {
				continue;
			}
			if (Trace.isDebugEnabled()) {
				Trace.debug("Valid cert found : " + info.certificate);
			}
			return info;
		}
		if (Trace.isDebugEnabled()) {
			Trace.debug("No valid cert found, use : " + infosForDname.get(0).certificate);
		}
		return infosForDname.get(0);
	}
        
        /**
         * Lists of zero or one entry are returned as they are, even if expired, and are the stored
         * list itself rather than a copy. Longer lists are filtered to valid entries only and may
         * come back empty.
         */
        private List<PersonalInfo> selectPersonalInfos(List<PersonalInfo> infosForDname) {
		if (infosForDname == null || infosForDname.size() <= 1) {
			return infosForDname;
		}
			
		List<PersonalInfo> infos = new ArrayList<PersonalInfo>(infosForDname.size());	
		for (PersonalInfo info : infosForDname) {
			try {
				info.certificate.checkValidity();
			} catch (CertificateNotYetValidException | CertificateExpiredException e) {
				continue;
			}
			infos.add(info);
		}
		return infos;
        }        
        
	public PersonalInfo getPersonalInfo(ESPK key) {
		return espkToInfo.get(key);
	}

	public PersonalInfo getPersonalInfoByThumbprint(String thumbprint) {
		return thumbprintToInfo.get(thumbprint);
	}

	/**
	 * The serial must be the decimal string that createPersonalInfo stores, e.g. serial 0x1F is
	 * looked up as "31". The issuer name is matched through the principal built by
	 * PrincipalFactory.
	 */
	public PersonalInfo getPersonalInfoByIssuerSerial(String issuerDname, String issuerSerialNumber) {
		Principal issuerPrincipal = PrincipalFactory.createPrincipal(issuerDname);
		Map<String, PersonalInfo> serialToInfo = issuerPrincipalToMapOfIssuerSerialToInfo.get(issuerPrincipal);
		if (serialToInfo == null) {
			return null;
		}
		return serialToInfo.get(issuerSerialNumber);
	}

	/**
	 * Several certificates can share a key identifier; the valid one is preferred as in
	 * selectPersonalInfo.
	 */
	public PersonalInfo getPersonalInfoBySKI(String subjectKeyIdentifier) {
		return selectPersonalInfo(skiToInfo.get(subjectKeyIdentifier));
	}

	public PersonalInfo getPersonalInfoByAlias(String alias) {
		return aliasToInfo.get(alias);
	}

	public Map<String, PersonalInfo> getAliasToInfo() {
		return aliasToInfo;
	}

	/**
	 * A single entry for the subject is returned without comparing it to the given certificate.
	 * The thumbprint is consulted only when several certificates share the subject.
	 */
	public PersonalInfo getPersonalInfoByCertificate(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {
		List<PersonalInfo> infosForDname = infoByPrincipalDName.get(certificate.getSubjectDN());
		if (infosForDname == null || infosForDname.size() == 0) {
			return null;
		}
		if (infosForDname.size() == 1) {
			return infosForDname.get(0);
		}
		// there is more than one cert for this dname: we use the thumprint to check if it is present in the store 
		// and avoid a costly access to the repository.
		String thumbprint = getCertThumbprint(certificate);
		return thumbprintToInfo.get(thumbprint);

	}

	// implementation of CertificateContainer

	@Override
	public X509Certificate getCertificate(Principal dname) {
		PersonalInfo pi = getPersonalInfo(dname);
		return pi == null ? null : pi.certificate;
	}

	@Override
	public List<X509Certificate> getCertificates(Principal dname) {
		List<PersonalInfo> pis = getPersonalInfos(dname);
		// Returns null rather than an empty list when nothing valid is found.
		if ((pis == null) || (pis.isEmpty()))
			return null;
		List<X509Certificate> certificates = new ArrayList<X509Certificate>(pis.size());
		for (PersonalInfo pi : pis)
			certificates.add(pi.certificate);
		return certificates;
	}

	public X509Certificate getCertificate(ESPK pk) {
		PersonalInfo pi = getPersonalInfo(pk);
		return pi == null ? null : pi.certificate;
	}

	/**
	 * Linear scan comparing encoded public keys. Only one certificate per distinct thumbprint is
	 * seen, and the first match in map order wins.
	 */
	public X509Certificate getCertificate(PublicKey publicKey) {
		List<X509Certificate> certs = getCerts();
		for (X509Certificate cert : certs) {
			if (Arrays.equals(cert.getPublicKey().getEncoded(), publicKey.getEncoded())) {
				return cert;
			}
		}
		return null;
	}

	private void buildIssuerChainR(PersonalInfo pi, List<X509Certificate> list) {
		// Guards against a cycle of issuer references. The list starts with the certificate
		// itself, unlike the chain built in buildPersonalInfo.
		if (list.contains(pi.certificate)) {
			return;
		}
		list.add(pi.certificate);
		if (pi.issuerPk != EntityStore.ES_NULL_PK) {
			PersonalInfo issuerPi = espkToInfo.get(pi.issuerPk);
			if (issuerPi != null) {
				buildIssuerChainR(issuerPi, list);
			}
		}
	}

	private X509Certificate[] buildIssuerChain(PersonalInfo pi) {
		List<X509Certificate> list = new ArrayList<X509Certificate>();
		buildIssuerChainR(pi, list);
		Trace.info("built explicit issuer chain for " + pi.certificate.getSubjectDN() + ": ");
		for (X509Certificate cert : list) {
			Trace.info("\t" + cert.getSubjectDN());
		}
		return list.toArray(new X509Certificate[list.size()]);
	}

	/**
	 * A null key gives null without using the cipher. Any decryption or parsing failure is logged
	 * and also gives null, so callers cannot tell the two apart.
	 */
	public static PrivateKey decryptPrivateKey(byte[] keyData, PasswordCipher cipher) {
		try {
			if (keyData == null) {
				return null;
			}
			byte decrypt[] = cipher.decrypt(keyData);
			return readPrivateKey(decrypt);
		} catch (Exception e) {
			Trace.fatal("Cannot decrypt private key.", e);
			return null;
		}
	}

	/**
	 * The decrypted bytes are first read as PEM. If that fails for any reason, the same bytes are
	 * parsed as a PKCS#8 key, and that exception propagates.
	 */
	private static PrivateKey readPrivateKey(byte[] decrypt)
			throws IOException, InvalidKeySpecException {
		try (ByteArrayInputStream decryptedData = new ByteArrayInputStream(decrypt)) {
			PEM pem = new PEM(decryptedData, null);
			return (PrivateKey) pem.getPrivateKeys().get(0);
		} catch (Exception exception) {
			return com.fenlefen.security.openssl.PrivateKey.create(decrypt, KeyType.PKCS8);
		}
	}

	/**
	 * Dispatches on storeType. LOCAL decrypts the stored key. OPENSSL needs an engine and key id,
	 * with a UI only for a non-blank conversation. HSM uses certificateRealm as the key id without
	 * a UI. Any exception is logged and the method returns null.
	 */
	public static PrivateKey getPrivateKey(Entity certEntity, PasswordCipher cipher) {
		PrivateKey privateKey = null;
		try {

			String storeType = certEntity.getStringValue("storeType");

			if (storeType.equals("LOCAL")) {

				byte[] keyData = certEntity.getBinaryValue("key");
				privateKey = decryptPrivateKey(keyData, cipher);
			} else if (storeType.equals("HSM") || storeType.equals("OPENSSL")) {
				UI ui = null;
				if (storeType.equals("OPENSSL")) {
					String engineName = certEntity.getStringValue("engine");
					if (engineName == null) {
						Trace.error("No OpenSSL engine configured for private key");
						return null;
					}

					String keyId = certEntity.getStringValue("keyId");
					if (keyId == null) {
						Trace.error("Key identifier for engine not configured: " + engineName);
						return null;
					}

					String conversation = certEntity.getStringValue("conversation");

					ServiceHelper serviceHelper = (ServiceHelper) CoreServiceRegistry.getInstance().getService(ServiceHelper.class);
					ui = StringUtils.isBlank(conversation) ? null : serviceHelper.getUI(engineName, conversation);
					Trace.debug("using UI " + ui + " (" + conversation + ")");
					Engine engine = Engine.get(engineName);
					if (engine == null) {
						Trace.error("OpenSSL engine not configured: " + engineName);
						return null;
					}

					privateKey = com.fenlefen.security.openssl.PrivateKey.create(engine, keyId, ui);
				} else {
					String keyId = certEntity.getStringValue("certificateRealm");
					if (keyId == null) {
						Trace.error("Certificate realm not configured in " + certEntity.getStringValue("dname"));
						return null;
					}

					privateKey = com.fenlefen.security.openssl.PrivateKey.create(keyId, ui);
				}
			} else {
				Trace.error("Unknown private key type: " + storeType);
				return null;
			}
		} catch (Exception e) {
			Trace.error("Error loading private key: " + certEntity.getPK(), e);
		}
		return privateKey;
	}

	/**
	 * Convert a list of certificates to an array.
	 */
	public static X509Certificate[] getX509Array(List<X509Certificate> list) {
		X509Certificate[] certs = new X509Certificate[list.size()];
		for (int i = 0; i < list.size(); i++) {
			certs[i] = list.get(i);
		}
		return certs;
	}

	/**
	 * Constructs a new {@linkplain PersonalInfo object} from the persisted entity.
	 * 
	 * @param es
	 *            the entity store holding the certificate and its issuers
	 * @param caCertStoreEntity
	 *            parent entity of all the certificates.
	 * @param cipher
	 *            cipher used to decrypt a locally stored private key
	 * @param certEntity
	 *            the certificate entity
	 * @return the Personal Info object.
	 */
	public static PersonalInfo buildPersonalInfo(EntityStore es, Entity caCertStoreEntity, PasswordCipher cipher, Entity certEntity) throws EntityStoreException {

		// Unlike configure, this does not register anything in a store. Its chain excludes the
		// certificate itself and follows issuer references from the entity store.
		if (Trace.isDebugEnabled()) {
			Trace.debug("Generating personal info for certificate ESPK " + certEntity.getPK());
		}

		try {
			byte[] certData = certEntity.getBinaryValue("content");
			X509Certificate certificate = decodeCert(certData);

			PrivateKey privateKey = getPrivateKey(certEntity, cipher);
			ESPK issuerPk = certEntity.getReferenceValue("issuer");
			List<X509Certificate> chain = new ArrayList<>();
			
			// Walks the issuer references from the entity store, not from issuer names. The walk
			// stops at the null reference, at an issuer that cannot be resolved, or at a
			// certificate already in the chain, so a self-issued or cyclic reference ends the
			// loop. The resulting chain never contains the certificate itself.
			while (issuerPk != EntityStore.ES_NULL_PK) {

				Entity issuerEntity = es.getEntity(issuerPk);

				if (issuerEntity == null) {
					Trace.fatal("Failed to resolve issuer ESPK " + issuerPk);
					break;
				}

				byte[] issuerData = issuerEntity.getBinaryValue("content");
				X509Certificate issuerCert = decodeCert(issuerData);

				// Stops the chain at the last resolvable issuer instead of failing the whole
				// entity.
				if (issuerCert == null)  {
					Trace.fatal("Failed to instantiate certificate for ESPK " + issuerPk);
					break;
				}

				// Stops on a repeated issuer, so cyclic issuer references terminate.
				if (chain.contains(issuerCert)) {
					break;
				}
				chain.add(issuerCert);
				issuerPk = issuerEntity.getReferenceValue("issuer");
			}

			PersonalInfo info = createPersonalInfo(certificate, privateKey, getX509Array(chain));
			info.entity = certEntity.getPK();
			info.issuerPk = certEntity.getReferenceValue("issuer");

			Trace.debug("Generated personal info for certificate " + info.certificate);

			return info;
		} catch (EntityStoreException e) {
			throw e;
		} catch (Exception e) {
			throw new EntityStoreException("Failed generating personal info for certificate ESPK " + certEntity.getPK(), e);
		}
	}

	public void configure(ConfigContext pack, Entity caCertStoreEntity) throws EntityStoreException {
		try {

			cipher = pack.getCipher();
			EntityStore es = pack.getStore();

			Trace.debug("CertStore.configure: Configuring");

			// The keystore starts empty and receives only certificate entries from addEntry.
			keystore = KeyStore.getInstance("JKS");
			keystore.load(null, null);

			EntityType certEntityType = es.getTypeForName("Certificate");
			Collection<ESPK> caCertPks = es.listChildren(caCertStoreEntity.getPK(), certEntityType);

			// Size the lookup maps for the number of certs.
			final int numberCerts = caCertPks.size();
			// All lookup maps are replaced here, so a second configure drops every earlier entry.
			// Apart from the subject map, they are null until configure runs.
			infoByPrincipalDName = new HashMap<Principal, List<PersonalInfo>>(numberCerts);
			aliasToInfo = new HashMap<String, PersonalInfo>(numberCerts);
			espkToInfo = new HashMap<ESPK, PersonalInfo>(numberCerts);
			thumbprintToInfo = new HashMap<String, PersonalInfo>(numberCerts);
			issuerPrincipalToMapOfIssuerSerialToInfo = new HashMap<Principal, Map<String, PersonalInfo>>(numberCerts);
			skiToInfo = new HashMap<String, List<PersonalInfo>>(numberCerts);

			// Load all certificates into the certificate store
			PortableESPKFactory ppkf = PortableESPKFactory.newInstance();
			for (ESPK pk : caCertPks) {
				Entity certEntity = es.getEntity(pk);

				// Construct personal info object
				byte[] certData = certEntity.getBinaryValue("content");
				X509Certificate cert = (X509Certificate) CertFactories.defaultFactory.generateCertificate(
						new ByteArrayInputStream(certData));
				
				// An expired or not-yet-valid certificate is still loaded; the failure is only
				// logged. Selection among certificates with the same subject prefers valid ones
				// later.
				try {
					cert.checkValidity();
				} catch(Exception ex) {
					Trace.info(ex.getMessage());
				}
				
				PrivateKey privateKey = getPrivateKey(certEntity, cipher);

				String alias = certEntity.getStringValue("dname");
				PersonalInfo info = addEntry(cert, privateKey, alias);
				info.issuerPk = certEntity.getReferenceValue("issuer");
				info.entity = certEntity.getPK();

				// Add 2 ESPK mappings so we can look up by both the local and the portable ESPK.
				espkToInfo.put(pk, info);
				espkToInfo.put(ppkf.createPortableESPK(es, pk), info);
			}

			// Chains are built only after every certificate has been added, because an issuer
			// reference can point to an entity that comes later in the child list. With an
			// explicit issuer reference the chain follows entity references; otherwise it is
			// rebuilt from issuer names.
			Collection<PersonalInfo> infos = thumbprintToInfo.values();
			for (PersonalInfo info : infos) {
				if (info.issuerPk != EntityStore.ES_NULL_PK) {
					info.chain = buildIssuerChain(info);
				} else {
					info.chain = getX509CertificateChainAsArray(info.certificate);
				}
			}

		} catch (EntityStoreException e) {
			throw e;
		} catch (Exception e) {
			throw new EntityStoreException("CertStore.configure: Exception", e);
		}
		Trace.info("cert store configured");
		// The singleton is published only after a successful load; if configure throws,
		// getInstance keeps returning the previous store or null.
		instance = this;
	}


	public PersonalInfo addEntry(X509Certificate cert, PrivateKey privateKey, String alias)
			throws NoSuchAlgorithmException, X509ExtensionInitException, CertificateException, CodingException {
		PersonalInfo info;
		
		try {
			// createPersonalInfo throws CertificateException only for a null certificate. In that
			// case an empty PersonalInfo is returned and nothing is registered.
			info = createPersonalInfo(cert, privateKey, null);
		} catch (CertificateException e) {
			Trace.error("No cert supplied to be added to cert store");
			return new PersonalInfo();
		}

		Principal dname = info.certificate.getSubjectDN();
		// All certificates with the same subject are kept in insertion order; this order decides
		// which one selectPersonalInfo falls back to.
		List<PersonalInfo> infosForDname = infoByPrincipalDName.get(info.certificate.getSubjectDN());
		if (infosForDname == null) {
			infosForDname = new ArrayList<PersonalInfo>();
			infoByPrincipalDName.put(info.certificate.getSubjectDN(), infosForDname);
		}
		infosForDname.add(info);

		// A later certificate with the same alias replaces the earlier one in the alias map.
		if (alias != null) {
			aliasToInfo.put(alias, info);
		}

		String certThumbprint = getCertThumbprint(cert);
		// For a duplicate thumbprint the later entry replaces the earlier one in the thumbprint
		// map, but both remain in the subject and key-identifier lookups.
		if (thumbprintToInfo.get(certThumbprint) != null) {
			Trace.info("WARNING: Certificate with alias '" + alias + "' has the same thumbprint as certificate with"
					+ " subjectDN: '" + info.certificate.getSubjectDN() + "'. It is recommended to remove one of"
					+ " these certificates.");
		}
		thumbprintToInfo.put(certThumbprint, info);

		Principal issuerPrincipal = cert.getIssuerDN();
		Map<String, PersonalInfo> issuerToInfo = issuerPrincipalToMapOfIssuerSerialToInfo.get(issuerPrincipal);
		if (issuerToInfo == null) {
			issuerToInfo = new HashMap<String, PersonalInfo>();
			issuerPrincipalToMapOfIssuerSerialToInfo.put(issuerPrincipal, issuerToInfo);
		}
		issuerToInfo.put(info.issuerDNameSerial, info);
		String ski = CertFactories.getSubjectKeyIdentifier(info.certificate);
		if (ski != null) {
			List<PersonalInfo> infosForSKI = skiToInfo.get(ski);
			if (infosForSKI == null) {
				infosForSKI = new ArrayList<PersonalInfo>();
				skiToInfo.put(ski, infosForSKI);
			}
			infosForSKI.add(info);
		}

		// The keystore entry is keyed by the subject name, so a later certificate with the same
		// subject takes the entry. A conversion failure only logs; the certificate stays in all
		// lookup maps.
		try {
			iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(info.certificate.getEncoded());
			keystore.setCertificateEntry(dname.getName(), iaikCert);
		} catch (Exception e) {
			Trace.error("certificate " + info.certificate.getSubjectDN() + " cannot be converted for keystore", e);
		}

		if (Trace.isDebugEnabled()) {
			Trace.debug("Added Certificate to store {");
			Trace.indentEnter();
			try {
				Trace.debug("Subject dname:" + info.certificate.getSubjectDN());
				Trace.debug("Issuer dname: " + info.certificate.getIssuerDN());
				Trace.debug("SKI:" + ski);
				Trace.debug("Issuer dname serial: " + info.issuerDNameSerial);
				Trace.debug("Thumprint: " + getCertThumbprint(cert));
			} finally {
				Trace.indentLeave();
				Trace.debug("}");
			}
		}
		return info;
	}

	@Override
	public void unload() {
		Trace.debug("unloading certificate store");
		instance = null;
	}

	@Override
	public void load(LoadableModule parent, String name) {
		Trace.debug("loading certificate store");
	}

	/**
	 * Return the certificate chain for a particular certificate as a certificate array.
	 */
	public X509Certificate[] getX509CertificateChainAsArray(X509Certificate certificate) {
		List<X509Certificate> chain = getX509CertificateChain(certificate, true);
		return chain.toArray(new X509Certificate[chain.size()]);
	}

	/**
	 * Return the certificate chain for a particular certificate as a List.
	 */
	public List<X509Certificate> getX509CertificateChain(X509Certificate certificate, boolean includeUsersCert) {
		List<X509Certificate> certificateChain = new ArrayList<X509Certificate>();

		if (includeUsersCert) {
			certificateChain.add(certificate);
		}
		// Walks upward by issuer name, choosing among several same-name issuers as
		// selectPersonalInfo does. It stops at a self-signed certificate, an unknown issuer, a
		// repeated certificate or an issuer that issued itself.
		Principal issuerDName = certificate.getIssuerDN();
		Principal subjectDName = certificate.getSubjectDN();
		if (issuerDName != null && issuerDName.equals(subjectDName)) {
			return certificateChain;
		}

		while (true) {
			PersonalInfo info;
			List<PersonalInfo> infos = infoByPrincipalDName.get(issuerDName);
			if (infos == null) {
				return certificateChain;
			} else {
				info = selectPersonalInfo(infos);
			}

			if (info == null) {
				return certificateChain;
			}

			X509Certificate issuersCert = info.certificate;
			if (issuersCert == null) {
				return certificateChain;
			}

			if (certificateChain.contains(issuersCert)) {
				return certificateChain;
			}
			certificateChain.add(issuersCert);
			Principal nextIssuerDName = issuersCert.getIssuerDN();
			if (nextIssuerDName.equals(issuerDName)) {
				return certificateChain;
			}

			issuerDName = nextIssuerDName;
		}
	}

	public static X509Certificate findEndUserCertificate(X509Certificate[] certs) {
		List<X509Certificate> arr = new ArrayList<X509Certificate>(certs.length);
		for (int i = 0; i < certs.length; i++) {
			arr.add(certs[i]);
		}
		return findEndUserCertificate(arr);
	}

	/**
	 * Returns the certificate whose subject is not the issuer of any other. Example: A issued by
	 * B, B issued by C, C self-signed gives issuers {B, C} and subjects {A, B, C}, so A is
	 * returned.
	 */
	public static X509Certificate findEndUserCertificate(Iterable<X509Certificate> certsIt) {
		// The first cert in the list might be the root.
		// We should look for the cert which is not issued by someone else in the chain
		// i.e. the cert we want will not appear on the Issuer dnames list.
		HashMap<String, X509Certificate> issuers = new HashMap<String, X509Certificate>();
		HashMap<String, X509Certificate> subjects = new HashMap<String, X509Certificate>();

		for (X509Certificate cert : certsIt) {
			String issuer, subject;

			issuer = cert.getIssuerDN().getName();
			subject = cert.getSubjectDN().getName();

			issuers.put(issuer, cert);
			subjects.put(subject, cert);
		}

		// With one distinct subject it is returned even if self-signed. Certificates are keyed by
		// name string, so duplicates collapse, and an empty input returns null.
		if (subjects.size() == 1) {
			Iterator<String> subjectIt = subjects.keySet().iterator();
			String subject = subjectIt.next();
			return subjects.get(subject);
		}

		Iterator<String> subjectIt = subjects.keySet().iterator();
		while (subjectIt.hasNext()) {
			String subject = subjectIt.next();
			// If several subjects qualify, the first in HashMap order wins. If every subject
			// issues another, the result is null.
			if (issuers.get(subject) == null) {
				return subjects.get(subject);
			}
		}
		return null;
	}

	/**
	 * The thumbprint is the SHA-1 digest (20 bytes) of the DER encoding, encoded as text. The
	 * byte[] overload matches it only when given the same DER bytes.
	 */
	public static String getCertThumbprint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		byte[] thumbprintBytes = digest.digest(cert.getEncoded());
		return Encoder.encode(thumbprintBytes);
	}

	public static String getCertThumbprint(byte[] certData) throws NoSuchAlgorithmException, CertificateEncodingException {
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		byte[] thumbprintBytes = digest.digest(certData);
		return Encoder.encode(thumbprintBytes);
	}

	/**
	 * The trust manager receives the certificates present at the time of the call.
	 */
	public TrustManager createTrustManager() {
		return new MinimalTrustManager(getCerts());
	}

	public static PersonalInfo createPersonalInfo(X509Certificate cert, PrivateKey privateKey, X509Certificate[] chain) throws NoSuchAlgorithmException, X509ExtensionInitException, CertificateException, CodingException {
		if (cert == null) {
				throw new CertificateException("No certificate provided to create certificate info.");
		}
                
		PersonalInfo info = new PersonalInfo();
		info.certificate = cert;
		info.privateKey = privateKey;
		// The serial is stored in decimal, which is the key format of the issuer/serial lookup.
		info.issuerDNameSerial = cert.getSerialNumber().toString();
		info.chain = chain;
		
		return info;
	}
}
