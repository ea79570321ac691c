/*
 * Holds secret text as char and byte arrays that can be wiped. dispose, which close also runs in
 * try-with-resources, zero-fills each array and drops it, after which every getter returns null.
 */
package com.fenlefen.security.util;

import com.fenlefen.dispose.Disposable;

import java.util.Arrays;

public class SecureString implements Disposable, AutoCloseable {
  private char[] chars;

  private byte[] bytes;

  public SecureString(char[] input) {
    // Stores the caller's array itself, so dispose also wipes the caller's array.
    this.chars = input;
  }

  public SecureString(byte[] input) {
    this.bytes = input;
  }

  public SecureString(String input) {
    if (input != null) {
      this.chars = input.toCharArray();
      // The bytes use the platform default charset; a null input leaves both arrays null.
      this.bytes = input.getBytes();
    } 
  }

  public void close() {
    dispose();
  }

  public void dispose() {
    if (this.chars != null) {
      Arrays.fill(this.chars, '\0');
      this.chars = null;
    } 
    if (this.bytes != null) {
      Arrays.fill(this.bytes, (byte)0);
      this.bytes = null;
    } 
  }

  public char[] getChars() {
    return this.chars;
  }

  public byte[] getBytes() {
    return this.bytes;
  }

  public String getCharsAsString() {
    String ret = null;
    if (this.chars != null)
      ret = String.valueOf(this.chars); 
    return ret;
  }

  public String getBytesAsString() {
    String ret = null;
    if (this.bytes != null)
      ret = new String(this.bytes); 
    return ret;
  }
}
