package com.fenlefen.dispose;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Collects disposables so that they can be freed together. Each thread has a
 * stack of disposers; new disposables go to the one on top.
 */
public class Disposer {

    /**
     * A per-thread stack, so nested scopes collect separately and threads never share a disposer.
     */
    private static final ThreadLocal<Deque<Disposer>> stack = ThreadLocal.withInitial(ArrayDeque::new);

    private final List<Disposable> disposables = new ArrayList<Disposable>();

    public static Disposer pushForThread() {
        Disposer d = new Disposer();
        stack.get().push(d);
        return d;
    }

    public static Disposer popForThread() {
        // Throws NoSuchElementException when nothing was pushed. Popping does not dispose, so call
        // disposeAll on the result.
        return stack.get().pop();
    }

    /** Adds to the thread's current disposer, if it has one. */
    public static void addDisposableForThread(Disposable d) {
        Disposer top = stack.get().peek();
        if (top != null)
            top.add(d);
    }

    public void add(Disposable d) {
        disposables.add(d);
    }

    /** Disposes everything collected, newest first. */
    public void disposeAll() {
        for (int i = disposables.size() - 1; i >= 0; i--)
            disposables.get(i).dispose();
        disposables.clear();
    }
}
