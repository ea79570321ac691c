/*
 * Creates a natively initialized trace destination; the static block loads the vjni library first.
 */
package com.fenlefen.trace.nativ;

import com.fenlefen.trace.TraceDestination;

public class StderrSink extends TraceDestination
{
    static
    {
        System.loadLibrary("vjni");
    }
    
    private native long nativeInit();
    
    public StderrSink()
    {
        cookie = nativeInit();
    }
}
