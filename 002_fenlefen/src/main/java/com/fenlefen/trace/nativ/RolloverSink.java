/*
 * Configures a rolling trace destination by passing the directory path and the rollover settings
 * to a native initializer and keeping its result.
 */
package com.fenlefen.trace.nativ;

import com.fenlefen.trace.TraceDestination;

import java.io.File;

public class RolloverSink extends TraceDestination
{
    public RolloverSink(File directory, String basename, long size, boolean daily, int count)
    {
        this.cookie = nativeInit(directory.getPath(), basename, size, daily, count);
    }
    native long nativeInit(String path, String basename, long rolloverSize, boolean rolloverDaily, int maxFiles);
}
