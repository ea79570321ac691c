package com.fenlefen.system;

/** The older name of {@link com.fenlefen.dispose.Disposable}. */
public interface Disposable extends com.fenlefen.dispose.Disposable {
}
