package com.fenlefen.common.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A wrapper class for tasks requiring retry functionality on failure.
 */
public class RetriableCommand {
	/**
	 * A single thread runs every attempt. With DiscardPolicy, a schedule call after shutdown drops
	 * the task silently instead of throwing. That happens once the task has shut the scheduler
	 * down or stop() has run.
	 */
	private final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.DiscardPolicy());
	private static final long TERMINATION_TIMEOUT_MILLS = 10000;
	private final AtomicBoolean executedOnce = new AtomicBoolean(false);
	private final SelfRetriableTask task;

	/**
	 * Create a new retriable task.
	 *
	 * @param retryPolicy Used to determine next time to attempt to re-execute the task and whether to keep trying altogether.
	 * @param taskDescription Human-readable task description used to prefix messages produced during failed attempts. e.g. "connect to database".
	 * @param task The actual logic to be executed. This will only be done by the first invocation of the {@link RetriableCommand#execute()} method.
	 */
	public RetriableCommand(RetryPolicy retryPolicy, String taskDescription, Callable<Void> task) {
		// The wrapper shares this command's scheduler, so stop() also cancels its pending retries.
		this.task = toSelfRetriable(retryPolicy, taskDescription, task);
	}
	
	private SelfRetriableTask toSelfRetriable (RetryPolicy retryPolicy,String taskDescription, Callable<Void> task) {
		return new SelfRetriableTask(scheduler, retryPolicy, taskDescription, task);
	}
	
	/**
	 * Execute the arguments task right away.
	 * @throws IllegalStateException If this method was called before.
	 */
	public void execute(){
		execute(false);
	}


	/**
	 * Execute the arguments task either synchronously or asynchronously which depends on the value of the argument.
	 * @throws IllegalStateException If this method was called before.
	 * @param async If true the task is scheduled in the background and this method will return immediately.
	 */
	public void execute(boolean async) {
		// compareAndSet lets only the first caller run the task, even when calls are concurrent.
		// Every later call throws.
		if(executedOnce.compareAndSet(false, true)) {
			try{
				task.call(async);
			}catch (Exception ex){
				// Anything escaping the first attempt or its scheduling is rethrown unchecked.
				// Failures of the task itself are handled by the retry logic and do not reach
				// here.
				throw new IllegalStateException("Unexpected error occurred", ex);
			}
		} else {
			throw new IllegalStateException("Command already executed");
		}
	}

	/**
	 * Stop any underlying threads (including scheduled threads carrying out future re-tries) and wait for them to
	 * finish (not exceeding 10 seconds in total).
	 * @return true in case underlying threads managed to finish or false if the timeout of 10 seconds expired.
	 * @throws InterruptedException If encountered while waiting for the underlying threads to finish
	 */
	public boolean stop() throws InterruptedException {
		// shutdownNow drops pending retries and interrupts a running attempt. The wait that
		// follows is capped at 10 seconds.
		scheduler.shutdownNow();
		return await(TERMINATION_TIMEOUT_MILLS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Wait for the underlying threads to finish.
	 * @param timeout Timeout
	 * @param unit Timeout unit.
	 * @return True if threads finished in the specified amount time and false otherwise.
	 * @throws InterruptedException If encountered while waiting for the underlying threads to finish
	 */
	public boolean await (long timeout, TimeUnit unit) throws InterruptedException {
		return scheduler.awaitTermination(timeout, unit);
	}
}
