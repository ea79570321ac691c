/*
 * Loading the class loads the NetService library its native methods need; instances hold a long
 * set within the package.
 */
package com.fenlefen.dwe;

public class CachedConnection {
  private long cookie;

  static {
    System.loadLibrary("NetService");
  }

  public native void dispose();

  CachedConnection(long cookieValue) {
    this.cookie = cookieValue;
  }

  public static native long getConnectTimeout(String first, String second);
}
