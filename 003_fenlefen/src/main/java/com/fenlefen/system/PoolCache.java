package com.fenlefen.system;

import java.util.ArrayDeque;
import java.util.Deque;

/** A cache of objects shared by all threads, keeping at most a given number idle. */
public abstract class PoolCache<T> implements Cache<T> {

    private final int size;
    private final Deque<T> idle = new ArrayDeque<T>();

    public PoolCache(int size) {
        this.size = size;
    }

    /** Makes a new object for the pool. */
    public abstract T factory();

    /** Frees an object that leaves the pool. */
    public void destroy(T o) {
    }

    public T hold() {
        synchronized (idle) {
            if (!idle.isEmpty())
                return idle.pop();
        }
        // The object is made outside the lock so a slow factory does not block other threads. The
        // pool size never limits objects in use.
        return factory();
    }

    public void release(T o) {
        synchronized (idle) {
            // Only size objects are kept idle, and extras are destroyed outside the lock.
            if (idle.size() < size) {
                idle.push(o);
                return;
            }
        }
        destroy(o);
    }

    public void discard(T o) {
        destroy(o);
    }

    /** Frees every idle object. */
    public void releaseAll() {
        Deque<T> all;
        synchronized (idle) {
            all = new ArrayDeque<T>(idle);
            idle.clear();
        }
        for (T o : all)
            destroy(o);
    }
}
