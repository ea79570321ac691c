/*
 * Stand-in for iaik.x509.X509ExtensionInitException of IAIK-JCE (commercial, not
 * available): an X.509 extension could not be read.
 */
package iaik.x509;

public class X509ExtensionInitException extends Exception {
	private static final long serialVersionUID = 1L;
}
