package com.fenlefen.config;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;

import java.security.GeneralSecurityException;
import java.util.Collection;

/**
 * What a module is configured from: the entity store holding the configuration and
 * the cipher that decrypts its encrypted fields.
 */
public interface ConfigContext {

	public EntityStore getStore();

	public PasswordCipher getCipher();

	/** Decrypts the value of an encrypted field. */
	public byte[] decrypt(byte[] data) throws GeneralSecurityException;

	/**
	 * Keys are local to the store that issued them, unless portable, which name an entity by its
	 * path of keys.
	 */
	public Entity getEntity(ESPK pk) throws EntityStoreException;

	public Collection<ESPK> listChildren(ESPK parent, EntityType type) throws EntityStoreException;
}
