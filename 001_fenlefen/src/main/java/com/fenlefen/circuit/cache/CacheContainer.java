package com.fenlefen.circuit.cache;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

/**
 * The process's caches, by name. A cache asked for the first time is made in
 * memory with the default size (1000 entries) and time to live (300 s).
 */
public class CacheContainer {
	private static final CacheContainer instance = new CacheContainer();
	private final CacheManager manager;

	private CacheContainer() {
		Configuration conf = new Configuration();
		// Ehcache does not allow two managers with the same name in one process, so the identity
		// hash makes the name distinct.
		conf.setName("fenlefen-" + System.identityHashCode(this));
		// This skips Ehcache's network update check at start-up.
		conf.setUpdateCheck(false);
		conf.setDefaultCacheConfiguration(new CacheConfiguration("default", 1000).timeToLiveSeconds(300));
		manager = new CacheManager(conf);
	}

	public static CacheContainer getInstance() {
		return instance;
	}

	/**
	 * The method is synchronized so that two first requests for one name cannot both add the
	 * cache, since adding an existing name fails.
	 */
	public synchronized Cache getCache(String cacheName) {
		if (!manager.cacheExists(cacheName)) {
			manager.addCache(cacheName);
		}
		return manager.getCache(cacheName);
	}
}
