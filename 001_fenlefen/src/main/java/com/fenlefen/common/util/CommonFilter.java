package com.fenlefen.common.util;

/**
 * A predicate for selecting objects of type T.
 */
public interface CommonFilter<T>
{
  /**
   * @return returns true if the object should be accepted, false otherwise
   */
  public boolean accept(T obj);
}
