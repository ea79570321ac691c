package com.fenlefen.system;

/** A cache that keeps one object for each thread. */
public abstract class ThreadLocalCache<T> implements Cache<T> {

    private final ThreadLocal<T> local = new ThreadLocal<T>();

    /** Makes the object for a thread. */
    public abstract T factory();

    public T hold() {
        T o = local.get();
        if (o == null) {
            o = factory();
            local.set(o);
        }
        return o;
    }

    /**
     * Nothing to do, because the thread keeps its object until discard.
     */
    public void release(T o) {
    }

    public void discard(T o) {
        // Only the calling thread's own object is cleared.
        if (local.get() == o)
            local.remove();
    }
}
