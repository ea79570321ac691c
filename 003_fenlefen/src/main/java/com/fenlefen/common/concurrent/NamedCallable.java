package com.fenlefen.common.concurrent;

import java.util.concurrent.Callable;

/**
 * Decorator which enables naming of {@link Callable}s.
 *
 * @param <V> The result type returned by the {@code call} method.
 */
public interface NamedCallable<V> extends Callable<V> {
	/**
	 * The name of the task is typically a brief description which will be used when logging messages related to the task.
	 * @return The name/description of the task.
	 */
	String getName();
}
