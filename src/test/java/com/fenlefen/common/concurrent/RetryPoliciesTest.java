/*
 * Checks that a RetriableCommand reruns its task as the RetryPolicy it was given says, counting
 * runs in an AtomicInteger. One test retries with a fixed backoff until the task succeeds on its
 * third run. The other uses a bounded exponential backoff that gives up, and also reads a single
 * delay from an unbounded policy.
 */
package com.fenlefen.common.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** L1: a RetriableCommand runs its task again as its RetryPolicy says. */
class RetryPoliciesTest {

    /**
     * JUnit creates a new instance for each test by default, so each test starts counting from
     * zero.
     */
    final AtomicInteger calls = new AtomicInteger();

    @Test
    void commandRetriesAFailingTaskUntilItSucceeds() throws Exception {
        RetriableCommand cmd = new RetriableCommand(RetryPolicies.endlessFixedBackoff(10, TimeUnit.MILLISECONDS), "connect", () -> {
            // Throws on runs 1 and 2 and returns on run 3, so success needs exactly two retries.
            if (calls.incrementAndGet() < 3)
                throw new IllegalStateException("not yet");
            return null;
        });
        cmd.execute();
        // await returns true once the command has finished within the given time.
        assertTrue(cmd.await(5, TimeUnit.SECONDS));
        assertEquals(3, calls.get());
        // Calling execute() again on a finished command throws IllegalStateException.
        assertThrows(IllegalStateException.class, cmd::execute);
    }

    @Test
    void withoutAttemptsLeftTheCommandRunsOnceAndStops() throws Exception {
        RetriableCommand cmd = new RetriableCommand(RetryPolicies.boundedExponentialBackoff(300, TimeUnit.MILLISECONDS), "fail", () -> {
            calls.incrementAndGet();
            throw new Exception("down");
        });
        cmd.execute(true);   // waits 100 ms, then 200 ms before the retry, then gives up
        assertTrue(cmd.await(5, TimeUnit.SECONDS));
        assertEquals(2, calls.get());
        // The delay is reported in milliseconds: 3000 for arguments given in seconds.
        assertEquals(3000, RetryPolicies.unboundedExponentialBackoff(4.0, 1, 3, TimeUnit.SECONDS).getNextDelay());
    }
}
