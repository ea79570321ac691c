/*
 * Creates a trace destination whose only setup is a native initializer call.
 */
package com.fenlefen.trace.nativ;

import com.fenlefen.trace.TraceDestination;

public class SyslogSink extends TraceDestination
{
    private native long nativeInit();
    
    public SyslogSink()
    {
        cookie = nativeInit();
    }
}
