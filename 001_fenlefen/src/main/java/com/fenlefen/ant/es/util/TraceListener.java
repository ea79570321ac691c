package com.fenlefen.ant.es.util;

import com.fenlefen.trace.Trace;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Sends Ant build events to Trace. Output is nested by indentation for each running target and
 * task.
 */
public class TraceListener implements BuildListener {
	/**
	 * Fired before any targets are started.
	 */
	public void buildStarted(BuildEvent event) {
		Trace.info("Build started.");
	}
	
	/**
	 * Fired after the last target has finished. This event will still be thrown
	 * if an error occurred during the build.
	 */
	public void buildFinished(BuildEvent event) {
		if(event.getException() == null) {
			Trace.info("Build finished.");
		} else {
			Trace.error("Build finished with error.", event.getException());
		}
	}
	
	/**
	 * Fired when a target is started.
	 */
	public void targetStarted(BuildEvent event) {
		Trace.info("Target \"" + event.getTarget().getName() + "\" started.");
		// Balanced by indentLeave in targetFinished, which Ant fires even when the target fails.
		Trace.indentEnter();
	}
	
	/**
	 * Fired when a target has finished. This event will still be thrown if an
	 * error occured during the build.
	 */
	public void targetFinished(BuildEvent event) {
		// The finally block leaves the indentation even if reading the target or exception throws.
		// Without it, later output would stay indented.
		try {
			String targetName = event.getTarget().getName();
			if(event.getException() == null) {
				Trace.info("Target \"" + targetName + "\" finished.");
			} else {
				Trace.error("Target \"" + targetName + "\" finished with error.", event.getException());
			}
		} catch(Exception e) {
			Trace.error("Target finished with unexpected error:", e);
		} finally {
			Trace.indentLeave();
			Trace.info("}");
		}
	}
	
	/**
	 * Fired when a task is started.
	 */
	public void taskStarted(BuildEvent event) {
		Task task = event.getTask();
		Trace.info("task " + task.getTaskName() + " started {");
		Trace.indentEnter();
	}
	
	/**
	 * Fired when a task has finished. This event will still be throw if an
	 * error occured during the build.
	 */
	public void taskFinished(BuildEvent event) {
		try {
			Task task = event.getTask();
			if(event.getException() == null) {
				Trace.info("Task \"" + task.getTaskName() + "\" finished.");
			} else {
				Trace.error("Task \"" + task.getTaskName() + "\" finished with error.", event.getException());
			}
		} catch(Exception e) {
			Trace.error("Task finished with unexpected error:", e);
		} finally {
			Trace.indentLeave();
			// Closes the brace printed in taskStarted.
			Trace.info("}");
		}
	}
	
	/**
	 * Fired whenever a message is logged.
	 */
	public void messageLogged(BuildEvent event) {
		Object categoryObject = event.getTask();
		if(categoryObject == null) {
			categoryObject = event.getTarget();
			if(categoryObject == null) {
				categoryObject = event.getProject();
			}
		}
		
		// Ant errors and warnings both go to error, verbose and debug both go to debug, and
		// unknown priorities are logged as errors.
		switch(event.getPriority()) {
		case Project.MSG_ERR:
			Trace.error(event.getMessage());
			break;
		case Project.MSG_WARN:
			Trace.error(event.getMessage());
			break;
		case Project.MSG_INFO:
			Trace.info(event.getMessage());
			break;
		case Project.MSG_VERBOSE:
			Trace.debug(event.getMessage());
			break;
		case Project.MSG_DEBUG:
			Trace.debug(event.getMessage());
			break;			
		default:
			Trace.error(event.getMessage());
			break;
		}
	}
}
