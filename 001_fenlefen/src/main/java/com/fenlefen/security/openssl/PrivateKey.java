package com.fenlefen.security.openssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * A private key held by an {@link Engine}: it is used where it lies and is not
 * translated into another provider's form. {@link #create(byte[], KeyType)} reads a
 * key held in memory instead.
 */
public class PrivateKey implements java.security.PrivateKey {
	private static final long serialVersionUID = 1L;

	private final java.security.PrivateKey key;

	private PrivateKey(java.security.PrivateKey key) {
		this.key = key;
	}

	/** @return the key that the data holds in the given encoding */
	public static java.security.PrivateKey create(byte[] data, KeyType type) throws IOException {
		// type is not consulted: data is always read as DER PKCS#8 PrivateKeyInfo. The result is
		// the converter's key and is not wrapped in this class.
		return new JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfo.getInstance(data));
	}

	/**
	 * @return the key of that identifier in the engine, opened with the passphrase
	 *         the user interface gives (none if it is null)
	 */
	public static java.security.PrivateKey create(Engine engine, String keyId, UI ui) throws GeneralSecurityException, IOException {
		// The UI hands out a copy, which is used both to open the store and to read the key.
		char[] pin = ui == null ? null : ui.answer();
		KeyStore store = KeyStore.getInstance(engine.keyStoreType, engine.provider);
		// With a null stream the store's contents come from the engine itself; the PIN opens it.
		store.load(null, pin);
		Key key = store.getKey(keyId, pin);
		// This is reached both when the alias is absent, so key is null, and when the alias holds
		// a non-private key.
		if (!(key instanceof java.security.PrivateKey)) {
			throw new UnrecoverableKeyException("no private key " + keyId + " in engine " + engine);
		}
		return new PrivateKey((java.security.PrivateKey) key);
	}

	/** @return the key of a certificate realm of the HSM, held by the engine "vpkcs11" */
	public static java.security.PrivateKey create(String realm, UI ui) throws GeneralSecurityException, IOException {
		// realm is used as the key's alias in the engine.
		Engine engine = Engine.get("vpkcs11");
		if (engine == null) {
			throw new KeyStoreException("HSM engine vpkcs11 not configured");
		}
		return create(engine, realm, ui);
	}

	@Override
	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	@Override
	public String getFormat() {
		return key.getFormat();
	}

	@Override
	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
