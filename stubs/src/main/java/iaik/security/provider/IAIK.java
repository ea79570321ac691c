/*
 * Stand-in for iaik.security.provider.IAIK, the JCA provider of IAIK-JCE
 * (commercial, not available): under IAIK's provider name and algorithm names it
 * offers the services the project asks for, implemented by BouncyCastle.
 */
package iaik.security.provider;

import java.security.Provider;

public class IAIK extends Provider {
	private static final long serialVersionUID = 1L;

	public IAIK() {
		super("IAIK", "1.0", "stand-in for IAIK-JCE, on BouncyCastle");
		put("CertificateFactory.X.509", "org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory");
		put("SecretKeyFactory.PKCS#12", "org.bouncycastle.jcajce.provider.symmetric.DESede$PBEWithSHAAndDES3KeyFactory");
		put("Cipher.PbeWithSHAAnd3_KeyTripleDES_CBC", "org.bouncycastle.jcajce.provider.symmetric.DESede$PBEWithSHAAndDES3Key");
	}
}
