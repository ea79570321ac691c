package com.fenlefen.runtime.interfaces;

import com.fenlefen.common.crypto.PasswordCipher;

/**
 * What the running gateway offers its modules; found in the
 * {@code CoreServiceRegistry} under this interface.
 */
public interface ServiceHelper {

	public ServiceInfo getServiceInfo();

	/** @return the cipher of the gateway's configuration */
	public PasswordCipher getPasswordCipher();
}
