/*
 * Stand-in for iaik.x509.ocsp.OCSPResponse of IAIK-JCE (commercial, not available):
 * an OCSP response (RFC 6960), read by BouncyCastle.
 */
package iaik.x509.ocsp;

import java.io.IOException;

import org.bouncycastle.cert.ocsp.OCSPResp;

public class OCSPResponse {
	private final OCSPResp response;

	/** @param encoded the DER encoding of the response */
	public OCSPResponse(byte[] encoded) throws IOException {
		response = new OCSPResp(encoded);
	}

	/**
	 * @return the response status: 0 successful, 1 malformed request, 2 internal
	 *         error, 3 try later, 5 signature required, 6 unauthorized
	 */
	public int getResponseStatus() {
		return response.getStatus();
	}
}
