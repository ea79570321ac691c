/*
 * Keeps one lazily created instance that decides whether certificate chains are trusted, measured
 * against the CertStore singleton. Client and server checks share one test.
 */
package com.fenlefen.common.ldap;

import com.fenlefen.common.util.CACertValidator;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.trace.Trace;

import java.security.cert.X509Certificate;
import java.util.List;

public class SSLTrustManager {
	private static SSLTrustManager instance;

	private SSLTrustManager()
	{
	}

	private static synchronized SSLTrustManager createInstance()
	{
		if (instance != null) {
			return instance;
		}

		instance = new SSLTrustManager();

		return instance;
	}

	public static SSLTrustManager getInstance()
	{
		// Fast path without the lock; createInstance checks again while synchronized, so
		// concurrent first calls still produce one instance.
		if (instance != null) {
			return instance;
		}

		return createInstance();
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		// With no CertStore, no issuers are advertised.
		if (CertStore.getInstance() != null)
		{
			List<X509Certificate> allCerts = CertStore.getInstance().getCerts();
			return allCerts.toArray(new X509Certificate[allCerts.size()]);
		}
		return new X509Certificate[0];
	}

	/**
	 * Walks from the leaf upward and returns true as soon as any certificate passes
	 * CACertValidator; before moving on, each certificate must be within its validity period and
	 * signed by the next. A failed check throws, is traced and gives false, as do an empty chain
	 * and a chain where nothing validates.
	 */
	private boolean isChainTrusted(X509Certificate[] chain)
	{
		try
		{
			CACertValidator validator = new CACertValidator(CertStore.getInstance());
			int length = chain.length;

			for (int i = 0; i < length; i++)
			{
				if (validator.validate(chain[i]))
					return true;
				if (i + 1 < length)
				{
					// each certificate must be issued by the next one in the chain
					chain[i].checkValidity();
					chain[i].verify(chain[i + 1].getPublicKey());
				}
			}
		}
		catch (Throwable e)
		{
			Trace.error("SSL: Error in isChainTrusted(): " + e.getMessage());
			Trace.debug(e);
		}

		return false;
	}

	public boolean isClientTrusted(X509Certificate[] chain)
	{
		return isChainTrusted(chain);
	}

	public boolean isServerTrusted(X509Certificate[] chain)
	{
		return isChainTrusted(chain);
	}
}
