package com.fenlefen.common.concurrent;

import java.util.concurrent.TimeUnit;

/**
 * Determines next time to re-attempt a certain operation and also
 * whether to re-attempt at all.
 */
public interface RetryPolicy {
    /**
     * getNextDelay may advance internal state, so call it once per scheduled attempt and read the
     * result in getUnit units.
     */
    boolean isAttemptsLeft();
    long getNextDelay();
    TimeUnit getUnit();
}
