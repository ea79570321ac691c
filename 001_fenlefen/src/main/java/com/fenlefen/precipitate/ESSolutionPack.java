package com.fenlefen.precipitate;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;

import java.security.GeneralSecurityException;
import java.util.Collection;

/**
 * A solution pack read from an entity store: the configuration below one entity of
 * the store, with the cipher for its encrypted fields.
 */
public class ESSolutionPack implements SolutionPack {
	private final EntityStore store;
	private final PasswordCipher cipher;
	/**
	 * May be null; getRootPK then resolves it to the store's root on each call.
	 */
	private final ESPK root;

	/**
	 * @param root the entity the pack's configuration lies under; null for the
	 *        store's root
	 */
	public ESSolutionPack(EntityStore store, PasswordCipher cipher, ESPK root) {
		this.store = store;
		this.cipher = cipher;
		this.root = root;
	}

	public EntityStore getStore() {
		return store;
	}

	public PasswordCipher getCipher() {
		return cipher;
	}

	/** @return the entity the pack's configuration lies under */
	public ESPK getRootPK() {
		return root != null ? root : store.getRootPK();
	}

	public byte[] decrypt(byte[] data) throws GeneralSecurityException {
		// The cipher decrypts; no checks are made here.
		return cipher.decrypt(data);
	}

	/**
	 * The key is passed to the store as given.
	 */
	public Entity getEntity(ESPK pk) throws EntityStoreException {
		return store.getEntity(pk);
	}

	/**
	 * parent and type are passed to the store as given.
	 */
	public Collection<ESPK> listChildren(ESPK parent, EntityType type) throws EntityStoreException {
		return store.listChildren(parent, type);
	}
}
