package com.fenlefen.log.rolloverfile;

import com.fenlefen.common.Dictionary;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.security.PrivateKey;

import org.apache.commons.lang3.StringUtils;

/**
 * File logger backed by the native "vlogger" library. Log files are rolled
 * over when they get too big, daily if requested, or when explicitly forced.
 */
public class FileLogger {
  /**
   * Holds the value returned by nativeInit; no Java code in this class reads it.
   */
  protected long cookie;

  static {
    // Only RuntimeException is caught. An UnsatisfiedLinkError is an Error, so it propagates out
    // of class initialization.
    try {
      System.loadLibrary("vlogger");

    } catch (RuntimeException e) {
      e.printStackTrace();
      Trace.fatal(e);
    }

  }

  /**
   * Evaluates the entity's value as a selector against an empty dictionary. A missing key, or a
   * result that is null, empty or only whitespace, gives defaultValue.
   */
  static String getSelectorString(Entity e, String key, String defaultValue) {
    String value = "";
    if (e.containsKey(key)) {
      value = (String) new Selector<String>(e.getStringValue(key), String.class).substitute(Dictionary.empty);
    }
    if (StringUtils.isBlank(value)) {
      value = defaultValue;
    }
    return value;
  }

  /**
   * Constructor.
   * 
   * @param directory
   *          a directory
   * @param basename
   *          a base filename
   * @param rolloverSize
   *          a maximum file size
   * @param rolloverDaily
   *          true to roll over daily
   * @param maxFiles
   *          maximum number of log files to keep around
   * @param includeProductHeader
   *          true to include the product header
   * @param key
   *          the logging key
   */
  public FileLogger(File directory, String basename, long rolloverSize, boolean rolloverDaily, int maxFiles,
      boolean includeProductHeader, PrivateKey key) {
    // Only the directory's path string reaches native code, and directory must not be null.
    cookie = nativeInit(directory.getPath(), basename, rolloverSize, rolloverDaily, maxFiles, includeProductHeader, key);
  }

  private native long nativeInit(String directoryPath, String basename, long rolloverSize, boolean rolloverDaily,
      int maxFiles, boolean includeProductHeader, PrivateKey key);

  /**
   * Destroys the native logger.
   */
  public native void destroy();

  /**
   * Writes a string to this logger.
   * 
   * @param txt
   *          the string to log 
   * @return the size written
   */
  public native int write(String txt);

  /**
   *  Unconditionally forces the logger to roll. 
   */
  public native void forceRoll();

}
