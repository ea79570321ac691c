package com.fenlefen.dispose;

/** Something that holds resources to be freed when done with. */
public interface Disposable {
    /**
     * Disposer.disposeAll calls this in reverse order of registration.
     */
    void dispose();
}
