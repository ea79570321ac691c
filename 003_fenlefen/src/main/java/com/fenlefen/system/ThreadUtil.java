/*
 * Static helper that sleeps out a whole delay even when the thread is interrupted during it.
 */
package com.fenlefen.system;

public class ThreadUtil {

    private ThreadUtil() { }

    /** Sleeps for the given milliseconds, going on sleeping when interrupted. */
    public static void sleepNoInterrupt(long millis) {
        long end = System.currentTimeMillis() + millis;
        boolean interrupted = false;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        // The swallowed interrupt is restored afterwards so that callers can still see it.
        if (interrupted)
            Thread.currentThread().interrupt();
    }
}
