package com.fenlefen.persistence.kps;

/** Holds the running KPS, set when the KPS module is configured. */
public class KPSInstanceProvider {
	/**
	 * volatile, so a KPS set by one thread is seen by others without locking.
	 */
	private static volatile KPSInterface instance;

	public static void set(KPSInterface kps) {
		instance = kps;
	}

	/** @return the running KPS, null if none is configured */
	public static KPSInterface get() {
		return instance;
	}
}
