package com.fenlefen.dispose;

/** A disposable that the thread's current disposer frees. */
public abstract class DefaultDisposable implements Disposable {

    /**
     * Registers itself on construction. With no disposer pushed, nothing ever frees it.
     */
    protected DefaultDisposable() {
        Disposer.addDisposableForThread(this);
    }
}
