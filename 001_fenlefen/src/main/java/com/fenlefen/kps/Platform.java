package com.fenlefen.kps;

import java.security.GeneralSecurityException;

import net.sf.ehcache.Cache;

/** What the process hosting KPS offers its stores. */
public interface Platform {

	/** @return an encoder with the configuration's password cipher */
	Encoder createEncoder() throws GeneralSecurityException;

	/** @return the named cache, for stores that cache their reads */
	Cache getCache(String cacheName);
}
