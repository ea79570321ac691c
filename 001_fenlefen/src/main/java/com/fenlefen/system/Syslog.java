package com.fenlefen.system;

/**
 * The local syslog, through syslog(3) in the native library "vlogger".
 */
public class Syslog {
	static {
		// If the library cannot be loaded, initialising the class fails and none of these methods
		// can be used.
		System.loadLibrary("vlogger");
	}

	/**
	 * Opens the connection to the local syslog.
	 *
	 * @param facility the facility code, already shifted (e.g. 8 for user, 128 for local0)
	 */
	public static native void openLog(int facility);

	/**
	 * @param level the syslog severity, 0 (emergency) to 7 (debug)
	 */
	public static native void writeLog(int level, String message);

	public static native void closeLog();
}
