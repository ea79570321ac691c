package com.fenlefen.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A place the trace is written to. Until a sink is set, the trace goes to
 * standard error; once sinks are created, each line goes to every one of them
 * through the native library vjni.
 */
public abstract class TraceDestination {

    /**
     * Copy-on-write so emit can iterate while another thread registers a sink.
     */
    private static final List<TraceDestination> sinks = new CopyOnWriteArrayList<TraceDestination>();

    /** The handle that the native sink gives back for its destination. */
    protected long cookie;

    protected TraceDestination() {
        System.loadLibrary("vjni");
        // Every destination registers itself here; nothing in this class removes one.
        sinks.add(this);
    }

    static void emit(String line) {
        boolean written = false;
        for (TraceDestination sink : sinks) {
            // A zero cookie means no native handle yet. Such sinks are skipped, and standard error
            // is used only when none has a handle.
            if (sink.cookie != 0) {
                write(sink.cookie, line);
                written = true;
            }
        }
        if (!written)
            System.err.println(line);
    }

    private static native void write(long cookie, String line);
}
