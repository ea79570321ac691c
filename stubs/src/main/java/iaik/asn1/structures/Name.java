/*
 * Stand-in for iaik.asn1.structures.Name of IAIK-JCE (commercial, not available):
 * an X.500 distinguished name, held by the JDK's X500Principal.
 */
package iaik.asn1.structures;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

public class Name implements Principal {
	private final X500Principal name;

	/** @param encoded the DER encoding of the name */
	public Name(byte[] encoded) {
		name = new X500Principal(encoded);
	}

	/** @return the DER encoding of the name */
	public byte[] getEncoded() {
		return name.getEncoded();
	}

	public String getName() {
		return name.getName();
	}
}
