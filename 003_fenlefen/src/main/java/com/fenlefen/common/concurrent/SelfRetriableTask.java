/*
 * Runs a wrapped Callable and, when it throws, reschedules itself on the given scheduler after the
 * delay the RetryPolicy returns, for as long as the policy reports attempts left. The scheduler is
 * shut down once no further retry is queued, either after a success or after the last failure, so
 * that scheduler serves a single run.
 */
package com.fenlefen.common.concurrent;

import com.fenlefen.trace.Trace;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

class SelfRetriableTask implements Callable<Void>{
    private final ScheduledExecutorService scheduler;
    private final RetryPolicy retryPolicy;
    private final String description;
    private final Callable<Void> task;

    public SelfRetriableTask(ScheduledExecutorService scheduler, RetryPolicy retryPolicy, String description, Callable<Void> task) {
        this.scheduler = scheduler;
        this.retryPolicy = retryPolicy;
        this.description = description;
        this.task = task;
    }

    public String getDescription() {
        return description;
    }

    /**
     * In async mode even the first attempt waits one policy delay, which also uses up a delay
     * value from stateful policies such as the arithmetic or exponential backoffs.
     */
    public Void call(boolean async) throws Exception {
        if(async){
            scheduler.schedule(this, retryPolicy.getNextDelay(), retryPolicy.getUnit());
        } else {
            call();
        }
        return null;
    }

    @Override
    public Void call() throws Exception {
        // Starts true so that a success, or a failure with no attempts left, shuts the scheduler
        // down in the finally block; rescheduling clears it.
        boolean lastTry = true;
        try{
            if (Trace.isDebugEnabled()) {
                Trace.debug ("Executing " + description);
            }
            task.call();
        }catch (Exception ex){
            Trace.error("Error executing " + description, ex);
            if(retryPolicy.isAttemptsLeft()){
                lastTry = false;
                Trace.debug("Re-secheduling " + description);
                scheduler.schedule(this, retryPolicy.getNextDelay(), retryPolicy.getUnit());
            } else {
                Trace.error("No more attempts left to " + description);
            }
        } finally {
            if (lastTry) {
                scheduler.shutdown();
            }
        }
        return null;
    }
}
