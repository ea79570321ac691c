package com.fenlefen.system;

/** Objects that are expensive to make, held by one user at a time and then handed back. */
public interface Cache<T> {

    /** An object for the caller's use, made when none is free. */
    T hold();

    /** Hands back an object for reuse. */
    void release(T o);

    /** Drops an object so that it is not reused. */
    void discard(T o);
}
