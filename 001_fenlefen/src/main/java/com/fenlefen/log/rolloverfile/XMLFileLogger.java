/*
 * Java handle to the native vlogger library's XML logger. The library is loaded when the class
 * initializes, the constructor passes the root element and rollover settings to nativeInit, and
 * write and destroy are native calls.
 */
package com.fenlefen.log.rolloverfile;

import com.fenlefen.trace.Trace;

import java.io.File;
import java.security.PrivateKey;

/**
 * Like FileLogger, but writes XML log files under the given root element.
 */
public class XMLFileLogger {
	/**
	 * Value returned by nativeInit; no Java code here reads it.
	 */
	protected long cookie;

	static {
		try {
			System.loadLibrary("vlogger");
		} catch (RuntimeException e) {
			e.printStackTrace();
			Trace.fatal(e);
		}
	}

	public XMLFileLogger(String rootElement, File directory, String basename,
			long rolloverSize, boolean rolloverDaily, int maxFiles, PrivateKey key) {
		cookie = nativeInit(rootElement, directory.getPath(), basename,
				rolloverSize, rolloverDaily, maxFiles, key);
	}

	private native long nativeInit(String rootElement, String directoryPath,
			String basename, long rolloverSize, boolean rolloverDaily,
			int maxFiles, PrivateKey key);

	public native void destroy();

	public native int write(String txt);

}
