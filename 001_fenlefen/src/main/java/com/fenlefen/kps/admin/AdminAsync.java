package com.fenlefen.kps.admin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Runs long KPS administration tasks (backup, restore) one at a time in the background. */
public class AdminAsync {
	private static ExecutorService executor;

	/** Stops the task thread, after the running task; queued tasks are dropped. */
	public static synchronized void shutdown() {
		if (executor != null) {
			executor.shutdownNow();
			try {
				executor.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			executor = null;
		}
	}

	static synchronized ExecutorService getExecutor() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		return executor;
	}
}
