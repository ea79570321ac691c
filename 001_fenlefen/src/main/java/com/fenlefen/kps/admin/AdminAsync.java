package com.fenlefen.kps.admin;

/**
 * Runs long KPS administration tasks (backup, restore) in the background. No such task is
 * started in this build, so there is nothing for shutdown to stop.
 */
public class AdminAsync {
	/** Stops the background administration tasks; called as the KPS module detaches. */
	public static void shutdown() {
	}
}
