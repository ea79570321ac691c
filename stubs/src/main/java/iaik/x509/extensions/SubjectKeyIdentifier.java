/*
 * Stand-in for iaik.x509.extensions.SubjectKeyIdentifier of IAIK-JCE (commercial,
 * not available): the key identifier of a public key, computed as RFC 5280 4.2.1.2
 * method (1) (SHA-1 of the subjectPublicKey bit string), parsed with BouncyCastle.
 */
package iaik.x509.extensions;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class SubjectKeyIdentifier {
	private final byte[] keyIdentifier;

	public SubjectKeyIdentifier(PublicKey publicKey) throws NoSuchAlgorithmException {
		byte[] key = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()).getPublicKeyData().getBytes();
		keyIdentifier = MessageDigest.getInstance("SHA-1").digest(key);
	}

	/** @return the key identifier */
	public byte[] get() {
		return keyIdentifier.clone();
	}
}
