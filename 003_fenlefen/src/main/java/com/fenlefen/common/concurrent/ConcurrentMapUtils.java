package com.fenlefen.common.concurrent;

import com.fenlefen.trace.Trace;

import java.util.concurrent.ConcurrentMap;

public final class ConcurrentMapUtils {
	
	private ConcurrentMapUtils() { }
	
	public interface Factory<K, V> {
		V create (K key);
	}

	/**
	 * Returns the value mapped to the key, creating it with the factory and
	 * inserting it without locking if absent. Returns null if the factory
	 * yields null.
	 **/
	public static <K, V> V getCreateLazy (ConcurrentMap<K, V> map, K key, Factory<K, V> fact) {
		V result = map.get(key);
		if (null == result) {
			V nu = fact.create(key);
			if (null != nu) {
				// Another thread may have inserted first. putIfAbsent keeps that value and the new
				// one is dropped, so the factory can run more than once for the same key.
				V old = map.putIfAbsent(key, nu);
				result = (null != old) ? old : nu;
			}
			else {
				Trace.debug ("Factory " + fact.getClass().getName() + " failed to create item for key " + key);
			}
		}
		return result;
	}
	
}
