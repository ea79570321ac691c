/*
 * Wraps another X509KeyManager, passing each call through unchanged and writing its arguments and
 * result to the debug trace. Three lookups add a check: an empty certificate chain, an empty
 * client alias list or a missing private key throws a RuntimeException instead of returning. A
 * missing credential therefore shows up at the lookup rather than further on.
 */
package com.fenlefen.common.ldap;

import com.fenlefen.trace.Trace;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

class DebugKeyManager implements X509KeyManager {

	private X509KeyManager delegate;

	public DebugKeyManager(X509KeyManager delegate) {
		this.delegate = delegate;
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		// The delegate is called first, so the trace shows the alias it chose; null means no alias
		// matched.
		String result = delegate.chooseClientAlias(keyType, issuers, socket);

		Trace.debug(">>> chooseClientAlias:");

		for (int i = 0; i < keyType.length; i++) {
			Trace.debug(">>> keyType: "+  keyType[i]);
		}

		for (int i = 0; issuers != null && i < issuers.length; i++) {
			Trace.debug(">>> issuer: "+ issuers[i]);
		}

		Trace.debug(">>> result: "+ result);

		return result;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		String result = delegate.chooseServerAlias(keyType, issuers, socket);
		Trace.debug(">>> chooseServerAlias: keyType: "+ keyType +" issuers: "+ issuers +" result; "+ result);
		return result;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		X509Certificate[] result = delegate.getCertificateChain(alias);

		// A null or empty chain from the delegate, e.g. for an unknown alias, becomes an exception
		// here.
		if (result == null || result.length == 0) {
			throw new RuntimeException("No certs in chain");
		}

		Trace.debug(">>> getCertificateChain: ");
		Trace.debug(">>> alias: " +  alias);
		for (int i = 0; i < result.length; i++) {
			Trace.debug(">>> result: " + result[i]);
		}

		return result;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		String[] result = delegate.getClientAliases(keyType, issuers);

		// Unlike getServerAliases, which passes a null result through, an empty or null client
		// alias list throws here.
		if (result == null || result.length == 0) {
			throw new RuntimeException("No client aliases");
		}

		Trace.debug(">>> getClientAliases:");
		Trace.debug(">>> keyType: " + keyType);

		for (int i = 0; issuers != null && i < issuers.length; i++) {
			Trace.debug(">>> issuer: " + issuers[i]);
		}

		for (int i = 0; i < result.length; i++) {
			Trace.debug(">>> result: " + result[i]);
		}

		return result;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		PrivateKey result = delegate.getPrivateKey(alias);

		// A null key for the alias becomes a RuntimeException rather than a null return.
		if (result == null) {
			throw new RuntimeException("No client aliases");
		}

		Trace.debug(">>> getPrivateKey: alias: "+ alias +" result; "+ result);

		return result;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		String[] result = delegate.getServerAliases(keyType, issuers);
		Trace.debug(">>> getServerAliases: keyType: "+ keyType +" issuers: "+ issuers +" result; "+ result);
		return result;
	}
}
