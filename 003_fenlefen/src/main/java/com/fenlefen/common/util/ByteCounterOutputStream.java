/*
 * Discards all written bytes and keeps only a running total in a long, so data can be written
 * through it and its size then read from getByteCount.
 */
package com.fenlefen.common.util;

import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream implementation that just counts the number of bytes
 * being written.
 */
public class ByteCounterOutputStream extends OutputStream {

  private long count;

  public ByteCounterOutputStream () { 
    count = 0; 
    Trace.debug ("new byte counter");
  }

  public long getByteCount() { return count; }

  public void write (int b) throws IOException { count++; }
  public void write (byte[] bytes) { count += bytes.length; }
  public void write (byte[] bytes, int off, int len) { count += len; }
  public void close() {}
}
