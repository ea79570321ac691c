/*
 * Obtains X.509 certificate factories from up to three JCA providers when the class loads, and
 * exposes each through a public static field. Each lookup that succeeds is also added to a list; a
 * failed lookup is printed and leaves its field null. The Fenlefen factory becomes the default for
 * both certificates and CRLs. main runs the test routines over every listed factory, using a
 * directory named in args[0]. getSubjectKeyIdentifier returns a certificate's subject key
 * identifier in Base64, taken from its extension or computed from the public key.
 */
package com.fenlefen.security;

import com.fenlefen.jce.JCEProvider;
import com.fenlefen.security.openssl.ECPublicKey;
import com.fenlefen.security.openssl.ObjectID;
import com.fenlefen.security.util.CryptoUtils;
import com.fenlefen.system.Base64EncodingOutputStream;

import iaik.asn1.CodingException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

public class CertFactories
{
	// these are the ones we know about, so far.
	public static CertificateFactory iaikFactory;
	public static CertificateFactory sunFactory;
	public static CertificateFactory opensslFactory;

	public static CertificateFactory defaultFactory;
	public static CertificateFactory defaultCRLFactory;

	// for debugging, just list all the certificate factories we support
	private static List<CertificateFactory> all = new ArrayList<CertificateFactory>();

	static {
		// Runs before the named-provider lookups below, which throw NoSuchProviderException when
		// the provider is not registered.
		JCEProvider.initialize();
		// call getInstance on each provider we want to support.
		try {
			// Catches Throwable rather than Exception, so linkage errors from the IAIK classes
			// also leave iaikFactory null instead of failing class loading.
			iaikFactory = CertificateFactory.getInstance("X.509", "IAIK");
			all.add(iaikFactory);
		} catch (Throwable e) {
			System.out.println("no IAIK factory");
			e.printStackTrace();
		}
		try {
			// With no provider named, the JCA returns X.509 from the highest-priority provider
			// that offers it.
			sunFactory = CertificateFactory.getInstance ("X.509");
			all.add(sunFactory);
		} catch (Exception e) {
			System.out.println("no SUN factory");
			e.printStackTrace();
		}
		try {
			opensslFactory = CertificateFactory.getInstance("X.509", "Fenlefen");
			all.add(opensslFactory);
		} catch (Exception e) {
			System.out.println("no OpenSSL factory");
			e.printStackTrace();
		}
		// If the Fenlefen lookup failed, the default is null as well.
		defaultFactory = opensslFactory;

		// defaultCRLFactory has not been assigned by this point, so it takes the same factory as
		// certificates.
		if (defaultCRLFactory == null) {
			defaultCRLFactory = defaultFactory;
		}
	}

	/**
	 * Runs only the public-key test, with args[0] as the directory that holds the test data.
	 */
	public static void testFactory(CertificateFactory f, String [] args) throws Exception
	{
		System.out.println("test factory " + f.getProvider() + " {");
		File dir = new File(args[0]);

		testPubkeys(f, dir, args);

		System.out.println("}");
	}

	static void testBase64(CertificateFactory f, File dir, String[] args) throws Exception
	{
		// Parses the embedded strcert text through the given factory.
		X509Certificate cert = CryptoUtils.getCertFromBase64(strcert, f);
		System.out.println("cert: " + cert);
	}
	
	static void testPubkeys(CertificateFactory f, File dir, String[] args) throws Exception
	{
		System.out.println("test pubkey {");
		// Parses each file under the "certs" subdirectory as a single certificate. Keys that are
		// neither RSA nor the openssl ECPublicKey get only the generic line.
		for (File certFile : (new File(dir, "certs")).listFiles())
		{
			FileInputStream fis = new FileInputStream(certFile);
			X509Certificate cert = (X509Certificate)f.generateCertificate(fis);

			PublicKey pk = cert.getPublicKey();
			System.out.println("pk:  " + pk + "(" + pk.getClass() + ")");

			if (pk instanceof RSAPublicKey)
			{
				RSAPublicKey rpk = (RSAPublicKey)pk;
				System.out.println("modulus: " + rpk.getModulus() + ", exponent: " + rpk.getPublicExponent());
			}
			else if (pk instanceof ECPublicKey)
			{
				ECPublicKey ecpk = (ECPublicKey)pk;
				System.out.println("EC curve: " + ecpk.getName().getOID());
			}
		}

		System.out.println("}");
	}

	static void testSKI(CertificateFactory f, File dir, String[] args) throws Exception
	{
		System.out.println("test SKI {");

		for (File certFile : (new File(dir, "certs")).listFiles())
		{
			FileInputStream fis = new FileInputStream(certFile);
			X509Certificate cert = (X509Certificate)f.generateCertificate(fis);
			String ski = getSubjectKeyIdentifier(cert);
			System.out.println("subject key id " + ski);
		}
		System.out.println("}");
	}

	static void testCRL(CertificateFactory f, File dir, String[] args) throws Exception
	{
		// Reads the directory from args[0] rather than from the dir parameter.
		File testDir = new File(args[0]);
			
		for (File crlFile : (new File(testDir, "crls")).listFiles())
		{
			System.out.println("test CRL " + crlFile);
			InputStream is = new FileInputStream(crlFile);
			CRL crl = f.generateCRL(is);
			is.close();
			System.out.println("CRL: " + crl.toString());
		}
	}

	public static void main(String [] args)
	{
		// Each factory is tested separately, and a failure in one is printed before the next
		// factory runs.
		for (CertificateFactory factory : all)
		{
			try {
				testFactory(factory, args);
			} catch (Throwable t) {
				System.out.println("failure testing factory " + factory.getProvider() + ":");
				t.printStackTrace();
			}
		}
	}

	public static String getSubjectKeyIdentifier(X509Certificate certificate) throws CertificateException,
		   CertificateEncodingException, X509ExtensionInitException, NoSuchAlgorithmException, CodingException
	{
		String skiStr = null;

		try
		{
			// getExtensionValue returns the extension's DER OCTET STRING, and an SKI's value is
			// itself an OCTET STRING, so there are two headers to strip. For bytes 04 16 04 14
			// followed by 20 id bytes, the first call gives off=2 and size=22, and the second
			// gives off=4 and size=20.
			byte[] rawValue = certificate.getExtensionValue(com.fenlefen.security.openssl.ObjectID.subjectKeyIdentifier.getOID());
			int off;
			int size;

			if (rawValue == null)
			{
				// With no extension present, IAIK computes an identifier from the public key, and
				// all of its bytes are encoded.
				SubjectKeyIdentifier ski = new SubjectKeyIdentifier(certificate.getPublicKey());
				rawValue = ski.get();
				off = 0;
				size = rawValue.length;
			}
			else
			{
				// the extension value wraps the key identifier octet string in another octet string
				LenOff o = getOctetStringLenOff(rawValue, 0, rawValue.length);

				o = getOctetStringLenOff(rawValue, o.off, o.size);
				off = o.off;
				size = o.size;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Base64EncodingOutputStream os = new Base64EncodingOutputStream(bos, 0, 512, 1);

			os.write(rawValue, off, size);
			os.close();
			skiStr = bos.toString();
		}
		catch (Exception ioe)
		{
			ioe.printStackTrace();
			// Any failure is reported as a CodingException; the cause is printed but not attached.
			throw new CodingException("error getting SKI");
		}
		return skiStr;
	}

	/**
	 * off is the index of the first content byte; size is the content length taken from the DER
	 * header.
	 */
	private static class LenOff
	{
		public int off;
		public int size;
	}

	/**
	 * Requires tag 4 (OCTET STRING) at off. A length byte below 0x80 is the length itself.
	 * Otherwise its low 7 bits give the number of following big-endian length bytes. For 04 82 01
	 * 00, nlen is 2, len goes from 1 to 256, and lo.off points just past the header.
	 */
	private static LenOff getOctetStringLenOff(byte[] data, int off, int size) throws Exception
	{
		LenOff lo = new LenOff();
		int len;

		if (data[off++] != 4) throw new Exception("cert extension is not an octet string");

		len = data[off++];
		if ((len & 0x80) != 0)
		{
			int nlen = len & 0x7F;
			len = 0;
			while (nlen-- != 0)
			{
				len = (len << 8) + data[off++];
			}
		}
		lo.off = off;
		lo.size = len;
		return lo;
	}

	/**
	 * Base64 certificate body that testBase64 parses.
	 */
	final static String strcert	=  "\n" +
	"MIIEbTCCA1WgAwIBAgIBATANBgkqhkiG9w0BAQQFADB6MQswCQYDVQQGEwJJRTEPMA0GA1UECBMG\n" +
	"RHVibGluMREwDwYDVQQHEwhEdWJsaW4gNDEUMBIGA1UEChMLVm9yZGVsIEx0ZC4xDDAKBgNVBAsU\n" +
	"A1ImRDEjMCEGA1UEAxMaVm9yZGVsIFNlbGYgU2lnbmVkIENBIFJvb3QwHhcNMDMwNTA3MTAwODU1\n" +
	"WhcNMTMwNTA0MTAwODU1WjB0MQswCQYDVQQGEwJJRTEPMA0GA1UECBMGRHVibGluMREwDwYDVQQH\n" +
	"EwhEdWJsaW4gNDEUMBIGA1UEChMLVm9yZGVsIEx0ZC4xDDAKBgNVBAsUA1ImRDEdMBsGA1UEAxMU\n" +
	"TG9uZyBMaXZlZCBXaGl0ZSBIYXQwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDZnqgg\n" +
	"QRkVVEeHyiV00I/K/LaB2fEZHJIZAWOXhLtEB5TiXEkcOeQ7t96SCq8W36jHr8EIRUwb7efmKhDy\n" +
	"fd/NqI5+jT/mN5ryNR5WzedwGf4RjQr337tMKC0MhkwNJm+5mQi4iMoSGluf6HpwGCrFAqenY0Y7\n" +
	"dCPZP5p3nId688dg051hsjXdzsvXENgzMhq5mVVG+dnigyzyL5YFfOzfngptVtkL5Jjj4QRkO/Ef\n" +
	"iIAlWmq6Y0XUIpicwZ0jOtxKeNdPeIaTmLgXAFMWtU32aMgK7ZISLbSnrpwiNBBx+Bx4rYdbvVBN\n" +
	"yFUyUfOGxgB4Q0nzDWrJPqk/UDw7jxqtAgMBAAGjggECMIH/MAkGA1UdEwQCMAAwLAYJYIZIAYb4\n" +
	"QgENBB8WHU9wZW5TU0wgR2VuZXJhdGVkIENlcnRpZmljYXRlMB0GA1UdDgQWBBS0q1UbuDaUBu0q\n" +
	"YHXdMZFVsB0s1zCBpAYDVR0jBIGcMIGZgBTOewMLlYNKAvQXvUGgzlVM7ZX4QqF+pHwwejELMAkG\n" +
	"A1UEBhMCSUUxDzANBgNVBAgTBkR1YmxpbjERMA8GA1UEBxMIRHVibGluIDQxFDASBgNVBAoTC1Zv\n" +
	"cmRlbCBMdGQuMQwwCgYDVQQLFANSJkQxIzAhBgNVBAMTGlZvcmRlbCBTZWxmIFNpZ25lZCBDQSBS\n" +
	"b290ggEAMA0GCSqGSIb3DQEBBAUAA4IBAQABZtN83RcvytouRm6jD8swl8wuFOzvWEfJdNnD4hQB\n" +
	"ymxzELP5lPT1TT7UrzBO6+oj0arcdEKzMPjiru59Pwq7+lsSW/74Fii/qDa1ojO/mnzCQa5P9Ghp\n" +
	"rd82uufZtTJ5QtHQOV1TVfA+spsCD5SJuLQdowTq9lBLf0mL9M4dTkJDZVSpXI8iIvatzJ9VaD10\n" +
	"E6P1YtL161cz/Cdag8ALYDy+CQJHhNIEzDl3xiPjTRlAbELVYWDimIP1IgOtMNuzhPjS7aVuegNI\n" +
	"+rI4MIbMrd1Vkfh91qiKpuW5g0uh6cWi4iVQPWaTeeNeWpCxFPzHgAdfYJvp+vgaZKY8d5Md";
}
