package com.fenlefen.system;

/** The older name of {@link com.fenlefen.dispose.Disposer}. */
public class Disposer extends com.fenlefen.dispose.Disposer {
}
