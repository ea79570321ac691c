package com.fenlefen.runtime.interfaces;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.security.openssl.UI;

/**
 * What the running gateway offers its modules; found in the
 * {@code CoreServiceRegistry} under this interface.
 */
public interface ServiceHelper {

	public ServiceInfo getServiceInfo();

	/** @return the cipher of the gateway's configuration */
	public PasswordCipher getPasswordCipher();

	/** @return what answers the engine's passphrase prompt, from a key's configured conversation */
	public UI getUI(String engineName, String conversation);
}
