package com.fenlefen.common.crypto;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 *  A simple certificate container exposing certificates to the outside world.
 *
 */
public interface CertificateContainer {
	/**
	 * Gets certificate from the container.
	 *
	 * @param notUsed currently not used
	 * @return the certificate
	 */
	X509Certificate getCertificate (Principal notUsed);
	
	/**
	 * Gets the certificate chain from the container, starting with the leaf cert.
	 *
	 * @param notUsed currently not used
	 * @return the certificate chain
	 */
	List<X509Certificate> getCertificates  (Principal notUsed);
	
}
