/*
 * Encrypts the listed properties on their way to the data source and decrypts them when they are
 * read back, so callers see plain values while the stored objects hold encoded text. The encoder
 * is looked up anew on each call.
 */
package com.fenlefen.kps.processorImpl;

import com.fenlefen.kps.CurrentPlatform;
import com.fenlefen.kps.Encoder;
import com.fenlefen.kps.storeImpl.AbstractStore;

import java.util.List;
import java.util.Map;

/**
 * Keeps the properties listed in "secureProperties" encrypted in the data source,
 * with the configuration's password cipher.
 */
public class SecureProcessor extends Processor {

	/**
	 * Prefers the "passwordCipher" in the store's context. When there is no context or no such
	 * entry, it falls back to the platform's own encoder.
	 */
	private Encoder getEncoder() throws Exception {
		Encoder encoder = null;
		if (store instanceof AbstractStore && ((AbstractStore) store).getContext() != null) {
			encoder = (Encoder) ((AbstractStore) store).getContext().get().get("passwordCipher");
		}
		return encoder != null ? encoder : CurrentPlatform.getPlatform().createEncoder();
	}

	@SuppressWarnings("unchecked")
	private List<String> getSecureProperties() {
		return (List<String>) config.get("secureProperties");
	}

	@Override
	public void onWrite(Map<String, Object> object) throws Exception {
		Encoder encoder = getEncoder();
		for (String name : getSecureProperties()) {
			Object value = object.get(name);
			// Missing or null properties are skipped, so an absent property stays absent instead
			// of becoming encoded text.
			if (value != null) {
				object.put(name, encoder.encode(value.toString()));
			}
		}
	}

	@Override
	public void onRead(Map<String, Object> object) throws Exception {
		Encoder encoder = getEncoder();
		for (String name : getSecureProperties()) {
			Object value = object.get(name);
			if (value != null) {
				object.put(name, encoder.decode(value.toString()));
			}
		}
	}
}
