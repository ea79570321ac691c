package com.fenlefen.common.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class contains various pre-defined re-try strategies.
 */
public final class RetryPolicies {

	private RetryPolicies(){}

	/**
	 * A policy which doesn't allow any re-tries. Use it to carry-out
	 * certain task just once using {@link RetriableCommand}.
	 * @return A new policy.
	 */
	public static RetryPolicy noRetry(){
		// A failed attempt is never rescheduled. The zero delay matters only for an asynchronous
		// first run, which then starts at once.
		return new RetryPolicy() {
			@Override
			public TimeUnit getUnit() {
				return TimeUnit.NANOSECONDS;
			}

			@Override
			public long getNextDelay() {
				return 0;
			}

			@Override
			public boolean isAttemptsLeft() {
				return false;
			}
		};
	}

	/**
	 * A policy intended to carry-out re-tries indefinitely with a
	 * fixed back-off interval. Instances of this retry policy will never
	 * report that no more attempts are left.
	 * @param delay Delay between re-tries
	 * @param unit Time unit
	 * @return A new policy.
	 */
	public static RetryPolicy endlessFixedBackoff(final long delay, final TimeUnit unit){
		return new RetryPolicy() {
			@Override
			public TimeUnit getUnit() {
				return unit;
			}

			@Override
			public long getNextDelay() {
				return delay;
			}

			@Override
			public boolean isAttemptsLeft() {
				return true;
			}
		};
	}

	/**
	 * A policy which carries out unlimited re-tries with back-off interval
	 * of {@code delayIncrement} {@code unit}(s). It starts with {@code delayIncrement}
	 * and increases by {@code delayIncrement} before each re-try
	 * (hence the arithmetic nature of the back-off).
	 * @param delayIncrement Back-off step increment.
	 * @param unit Time unit.
	 * @return A new policy.
	 */
	public static RetryPolicy endlessArithmeticBackoff(final long delayIncrement, final TimeUnit unit){
		return new RetryPolicy() {
			// Starts at 0 and grows on every call. With delayIncrement 5 the delays are 5, 10, 15.
			// An asynchronous first run uses up the first step.
			private final AtomicLong nextDelay = new AtomicLong();
			@Override
			public TimeUnit getUnit() {
				return unit;
			}

			@Override
			public long getNextDelay() {
				return nextDelay.addAndGet(delayIncrement);
			}

			@Override
			public boolean isAttemptsLeft() {
				return true;
			}
		};
	}

	/**
	 * A policy which carries out attempts at exponentially increasing
	 * (thread-safe) back-off intervals until the specified total wait
	 * time is exceeded.
	 *
	 * @param maxWait Total wait time
	 * @param maxWaitUnit Total wait time unit
	 * @return A new policy.
	 */
	public static RetryPolicy boundedExponentialBackoff(final long maxWait, final TimeUnit maxWaitUnit){
		return new RetryPolicy() {
			// Sub-millisecond precision is truncated by the conversion.
			private final long maxWaitMillis = TimeUnit.MILLISECONDS.convert(maxWait, maxWaitUnit);
			private final double multiplier = 2.0d;
			private volatile long totalWaitMills = 0;
			// Doubled before being returned, so the delays are 100, 200, 400 ms, and so on.
			private volatile long nextDelayMillis = 50;

			@Override
			public TimeUnit getUnit() {
				return TimeUnit.MILLISECONDS;
			}

			@Override
			public synchronized long getNextDelay() {
				nextDelayMillis *= multiplier;
				totalWaitMills += nextDelayMillis;
				return nextDelayMillis;
			}

			@Override
			public boolean isAttemptsLeft() {
				// Checked before the next delay is taken, so the last retry can push the total
				// past maxWait. With maxWait 500 ms the delays are 100, 200 and 400 (total 700),
				// then attempts stop.
				return maxWaitMillis > totalWaitMills;
			}
		};
	}

	/**
	 * A policy which carries out unlimited re-tries with increasing back-off
	 * intervals. The intervals are multiplied by {@code multiplier} for every
	 * subsequent re-try. The {@code multiplier} should be greater than 1.
	 *
	 * @param multiplier Determines the speed of the increase in the length of
	 *                 the back-off interval.
	 * @param initialInterval The base back-off interval, multiplied before the
	 *                        first re-attempt (measured in {@code intervalUnit}s).
	 * @param maxInterval The maximum back-off (measured in {@code intervalUnit}s).
	 * @param intervalUnit The unit in which {@code initialInterval} and
	 *                     {@code maxInterval} are defined.
	 * @return A new retry policy.
	 */
	public static RetryPolicy unboundedExponentialBackoff (final double multiplier,
														   final long initialInterval,
														   final long maxInterval,
														   final TimeUnit intervalUnit){

		return new RetryPolicy() {
			// This caps each single delay, not the total wait.
			private long maxWaitMillis = TimeUnit.MILLISECONDS.convert(maxInterval, intervalUnit);
			private volatile long nextDelayMillis = TimeUnit.MILLISECONDS.convert(initialInterval, intervalUnit);

			@Override
			public TimeUnit getUnit() {
				return TimeUnit.MILLISECONDS;
			}

			@Override
			public synchronized long getNextDelay() {
				// Multiplied before use, so the first delay is already initialInterval times
				// multiplier. With multiplier 2, 1 s initial and 5 s maximum the delays are 2, 4,
				// 5, 5 s. The compound assignment truncates to whole milliseconds, and an initial
				// interval under 1 ms becomes 0 and stays 0.
				nextDelayMillis *= multiplier;
				nextDelayMillis = nextDelayMillis > maxWaitMillis ? maxWaitMillis : nextDelayMillis;
				return nextDelayMillis;
			}

			@Override
			public boolean isAttemptsLeft() {
				return true;
			}
		};
	}
}
