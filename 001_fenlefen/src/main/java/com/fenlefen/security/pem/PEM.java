package com.fenlefen.security.pem;

import com.fenlefen.security.CertFactories;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

/**
 * The certificates and private keys of PEM text ("-----BEGIN CERTIFICATE-----",
 * "PRIVATE KEY", "RSA PRIVATE KEY", "EC PRIVATE KEY", encrypted keys), read when
 * made; other blocks are skipped. Certificates come from the default certificate
 * factory ({@link CertFactories#defaultFactory}).
 */
public class PEM {
	private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
	private final List<PrivateKey> privateKeys = new ArrayList<PrivateKey>();

	/**
	 * @param in       the PEM text
	 * @param password the passphrase of encrypted keys, or null if there are none
	 */
	public PEM(InputStream in, char[] password) throws IOException, GeneralSecurityException {
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
		// The parser closes the reader, and so the caller's stream, when reading ends or fails.
		try (PEMParser parser = new PEMParser(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
			for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
				// This check comes before decoding, so a missing passphrase gives a clear error.
				// Because the constructor then throws, keys and certificates already read are lost
				// too.
				if ((o instanceof PEMEncryptedKeyPair || o instanceof PKCS8EncryptedPrivateKeyInfo) && password == null) {
					throw new GeneralSecurityException("encrypted private key and no passphrase");
				}
				if (o instanceof X509CertificateHolder) {
					// The certificate is re-read through the default factory, so the list holds
					// that factory's certificates rather than Bouncy Castle holders.
					certificates.add((X509Certificate) CertFactories.defaultFactory.generateCertificate(
							new ByteArrayInputStream(((X509CertificateHolder) o).getEncoded())));
				} else if (o instanceof PrivateKeyInfo) {
					// An unencrypted "PRIVATE KEY" block in PKCS#8 form.
					privateKeys.add(converter.getPrivateKey((PrivateKeyInfo) o));
				} else if (o instanceof PEMKeyPair) {
					// An "RSA PRIVATE KEY" or "EC PRIVATE KEY" block; only its private half is
					// kept.
					privateKeys.add(converter.getKeyPair((PEMKeyPair) o).getPrivate());
				} else if (o instanceof PEMEncryptedKeyPair) {
					// A traditional encrypted key, whose encryption is named in the PEM headers.
					PEMKeyPair pair = ((PEMEncryptedKeyPair) o).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password));
					privateKeys.add(converter.getKeyPair(pair).getPrivate());
				} else if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
					// An "ENCRYPTED PRIVATE KEY" block in PKCS#8 form.
					privateKeys.add(converter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(
							new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password))));
				}
			}
		} catch (OperatorCreationException | PKCSException e) {
			// Failures to build a decryptor or to decrypt both surface as
			// GeneralSecurityException.
			throw new GeneralSecurityException("cannot decrypt private key: " + e.getMessage(), e);
		}
	}

	/** @return the certificates, in the order of the text */
	public List<X509Certificate> getCertificates() {
		// This is the live list, not a copy.
		return certificates;
	}

	/** @return the private keys, in the order of the text */
	public List<PrivateKey> getPrivateKeys() {
		return privateKeys;
	}
}
