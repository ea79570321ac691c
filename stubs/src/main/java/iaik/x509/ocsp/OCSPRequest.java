/*
 * Stand-in for iaik.x509.ocsp.OCSPRequest of IAIK-JCE (commercial, not available):
 * an OCSP request (RFC 6960), read and encoded by BouncyCastle.
 */
package iaik.x509.ocsp;

import iaik.asn1.CodingException;

import java.io.IOException;

import org.bouncycastle.cert.ocsp.OCSPReq;

public class OCSPRequest {
	private final OCSPReq request;

	/** @param encoded the DER encoding of the request */
	public OCSPRequest(byte[] encoded) throws IOException {
		request = new OCSPReq(encoded);
	}

	/** @return the DER encoding of the request */
	public byte[] getEncoded() throws CodingException {
		try {
			return request.getEncoded();
		} catch (IOException e) {
			throw new CodingException(e.getMessage());
		}
	}
}
