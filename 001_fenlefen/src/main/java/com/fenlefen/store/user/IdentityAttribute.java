/*
 * Represents one typed name/value attribute, built either from a stored entity or from plain
 * arguments. When the type equals "encrypted", ignoring case, only ciphertext is used. The entity
 * constructor reads it from the "encryptedValue" field, the argument constructor encrypts the
 * given value through the registry's password cipher, and getValue and equals decrypt on every
 * call. Every other type keeps its value as plain text. Cipher failures are logged rather than
 * thrown.
 */
package com.fenlefen.store.user;

import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.runtime.interfaces.ServiceHelper;
import com.fenlefen.trace.Trace;

import java.util.Arrays;

/**
 * An attribute of a user or group identity
 * 
 */
public class IdentityAttribute {
	private final Entity entity;
	private String name = null;
	private String type = null;
	private String value = null;
	private byte[] encryptedValue = null;

	public IdentityAttribute(Entity identityAttribute) {
		super();
		entity = identityAttribute;
		name = entity.getStringValue("name");
		type = entity.getStringValue("type");
		value = entity.getStringValue("value");
		// The plain "value" field is read above even for encrypted entities, but getValue ignores
		// it for those in favour of the ciphertext.
		if (isEncrpyted()) {
			try {
				encryptedValue = entity.getEncryptedValue("encryptedValue");
			} catch (EntityStoreException ese) {
				Trace.debug("Unable to get the encrypted IdentityAttribute value");
				Trace.error(ese);
			}
		}
	}

	public IdentityAttribute(String attribName, String attribType, String attribValue) {
		// No backing entity exists for attributes built this way.
		entity = null;
		name = attribName;
		type = attribType;
		if (isEncrpyted()) {
			try {
				// get the crypter
				ServiceHelper serviceHelper = (ServiceHelper) CoreServiceRegistry.getInstance().getService(ServiceHelper.class);
				PasswordCipher cipher = serviceHelper.getPasswordCipher();

				// The value field stays null, and only the ciphertext is kept. If encryption
				// fails, encryptedValue stays null as well.
				encryptedValue = cipher.encrypt(attribValue.getBytes());
			} catch (Exception e) {
				Trace.debug("Unable to encrypt the IdentityAttribute value");
				Trace.error(e);
			}
		} else {
			value = attribValue;
		}

	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		if (isEncrpyted()) {
			try {
				if (null == encryptedValue) {
					// An encrypted attribute whose ciphertext could not be read or produced reads
					// as an empty string rather than null.
					return "";
				}
				// get the crypter
				ServiceHelper serviceHelper = (ServiceHelper) CoreServiceRegistry.getInstance().getService(ServiceHelper.class);
				PasswordCipher cipher = serviceHelper.getPasswordCipher();
				
				byte b[] = cipher.decrypt(encryptedValue);
				return new String(b, "utf-8");
			} catch (Exception e) {
				Trace.debug("Unable to decrypt the IdentityAttribute value, setting to empty");
				Trace.error(e);
				return "";
			}
		}

		return value;
	}

	@Override
	public boolean equals(Object o) {
		IdentityAttribute other = (IdentityAttribute) o;

		// Name and type must match exactly and case-sensitively here, unlike the case-insensitive
		// test in isEncrpyted.
		if (name.equals(other.name) && type.equals(other.type)) {
			if (isEncrpyted()) {
				if (encryptedValue != null && other.encryptedValue != null) {
					try {
						// get the crypter
						ServiceHelper serviceHelper = (ServiceHelper) CoreServiceRegistry.getInstance().getService(ServiceHelper.class);
						PasswordCipher cipher = serviceHelper.getPasswordCipher();
	
						// Compares decrypted plaintexts, so two differing ciphertext byte arrays
						// of the same value still count as equal.
						byte[] b1 = cipher.decrypt(encryptedValue);
						byte[] b2 = cipher.decrypt(other.encryptedValue);
						if (!Arrays.equals(b1, b2)) {
							return false;
						}
						return true;
					} catch (Exception e) {
						Trace.debug("Unable to decrypt the IdentityAttribute value");
						Trace.error(e);
					}
				}
			} else {
				// Two plain attributes with null values are equal, while one null and one non-null
				// value are not.
				if (this.value == null && other.value == null) {
					return true;
				}
				if (this.value != null && other.value != null) {
					return value.equals(other.value);
				}
			}
		}
		// Reached on a name or type mismatch, a missing ciphertext on either side, a decryption
		// failure, or a plain value that is null on one side only.
		return false;
	}

	protected boolean isEncrpyted() {
		// Case-insensitive, so "Encrypted", "encrypted" and "ENCRYPTED" all count as encrypted.
		if ((null != type) && (0 == type.compareToIgnoreCase("Encrypted"))) {
			return true;
		}

		return false;
	}
}
