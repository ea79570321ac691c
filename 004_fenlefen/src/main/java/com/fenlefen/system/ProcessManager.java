/*
 * Declares native start, stop and status calls, each taking folder, service, command and alias and
 * returning an int.
 */
package com.fenlefen.system;

public class ProcessManager {
	static {
		// Runs once when the class initializes, so the native code is bound before any native
		// method runs.
		System.loadLibrary("svcshell");
	}
	
	public native int start(String folder, String service, String cmd, String alias);
	public native int stop(String folder, String service, String cmd, String alias);
	public native int status(String folder, String service, String cmd, String alias);
}
