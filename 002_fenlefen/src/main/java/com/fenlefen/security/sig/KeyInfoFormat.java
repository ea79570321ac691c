package com.fenlefen.security.sig;

/** What the KeyInfo of a signature holds besides the certificate. */
public class KeyInfoFormat
{
	/** the bit of {@link #publicKeyInfoMask} that puts {@link #keyNameValueStr} in a KeyName */
	static final int KEY_NAME = 4;

	/** the key name to give, or null */
	public String keyNameValueStr;
	/**
	 * XMLSignatureGenerator.sign tests only the KEY_NAME bit of this mask.
	 */
	public int publicKeyInfoMask;
}
