package com.fenlefen.store.util;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;

/**
 * Tells whether a passphrase is the one that the encrypted fields of a store
 * were encrypted with: the first encrypted value found must decrypt with it.
 * A store that holds no encrypted value accepts any passphrase.
 */
public class PassphraseTest {

	public static boolean validPassphrase(EntityStore store, String passphrase) {
		try {
			// Depth first from the root: an entity's own fields are tried before its children, and
			// the first encrypted value found alone decides the result.
			byte[] encrypted = findEncrypted(store, store.getRootPK());
			if (encrypted == null)
				return true;
			// A null passphrase fails only when there is something to decrypt.
			if (passphrase == null)
				return false;
			// The plaintext is discarded; a wrong passphrase shows up as GeneralSecurityException.
			new PasswordCipher(passphrase.toCharArray()).decrypt(encrypted);
			return true;
		} catch (GeneralSecurityException e) {
			Trace.debug("passphrase does not decrypt the store's values: " + e.getMessage());
			return false;
		} catch (EntityStoreException e) {
			Trace.error("cannot read the store to check the passphrase", e);
			return false;
		}
	}

	private static byte[] findEncrypted(EntityStore store, ESPK pk) throws EntityStoreException {
		Entity entity = store.getEntity(pk);
		for (Field f : entity.getInstanceFields()) {
			// Only the first value is looked at, so a field with no values or a null first value
			// is skipped.
			if ("encrypted".equals(f.getType().getType()) && f.getValues().length > 0 && !f.getValues()[0].isNull())
				return entity.getEncryptedValue(f.getName());
		}
		for (ESPK child : store.listChildren(pk, null)) {
			byte[] found = findEncrypted(store, child);
			if (found != null)
				return found;
		}
		return null;
	}
}
