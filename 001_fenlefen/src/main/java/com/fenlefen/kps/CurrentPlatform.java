package com.fenlefen.kps;

/** The platform KPS runs in, set by the KPS module. */
public class CurrentPlatform {
	/**
	 * Volatile, so a platform set by the module's thread is seen by store threads.
	 */
	private static volatile Platform platform;

	public static void setPlatform(Platform p) {
		platform = p;
	}

	/** @return the platform, null before KPS is created */
	public static Platform getPlatform() {
		return platform;
	}
}
