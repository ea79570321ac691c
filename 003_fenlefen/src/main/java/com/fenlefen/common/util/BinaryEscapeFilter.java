package com.fenlefen.common.util;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * A filter stream that currently passes all bytes through unchanged to the
 * downstream stream.
 */
public class BinaryEscapeFilter extends FilterOutputStream {

  /**
   * No write method is overridden, so every byte reaches the downstream stream unchanged.
   */
  public BinaryEscapeFilter (OutputStream downstream) { super (downstream); }
}
