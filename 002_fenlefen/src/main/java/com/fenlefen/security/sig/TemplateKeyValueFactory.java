package com.fenlefen.security.sig;

import com.fenlefen.common.FenlefenException;

import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

/** Makes the XML-Signature KeyValue template of a public key. */
public class TemplateKeyValueFactory
{
	/**
	 * @param readableFormat indent the elements written
	 * @param indent the number of spaces the KeyValue element stands at
	 * @throws FenlefenException for a key that is not RSA, DSA or EC
	 */
	public static TemplateKeyValue createKeyValueTemplate(PublicKey key, boolean readableFormat, int indent) throws FenlefenException
	{
		// The same three key types that generateTemplate handles; any other would fail its EC
		// cast.
		if (key instanceof RSAPublicKey || key instanceof DSAPublicKey || key instanceof ECPublicKey)
			return new TemplateKeyValue(key, readableFormat, indent);
		// A null key is not an instance of any of them, so it ends here with a
		// NullPointerException from getAlgorithm.
		throw new FenlefenException("No KeyValue form for a " + key.getAlgorithm() + " public key");
	}
}
