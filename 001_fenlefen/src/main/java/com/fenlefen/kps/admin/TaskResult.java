package com.fenlefen.kps.admin;

/** The state of the last asynchronous administration task, as the admin API sends it. */
public class TaskResult {
	/** true when no task is running */
	public boolean done;
	/** what the last task reported: an error, or empty when it succeeded */
	public String message;
}
