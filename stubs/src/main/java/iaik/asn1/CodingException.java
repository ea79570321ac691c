/*
 * Stand-in for iaik.asn1.CodingException of IAIK-JCE (commercial, not available):
 * an ASN.1 encoding or decoding error.
 */
package iaik.asn1;

public class CodingException extends Exception {
	private static final long serialVersionUID = 1L;

	public CodingException(String message) {
		super(message);
	}
}
