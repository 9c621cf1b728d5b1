package com.valmedex.util;

/**
 * An interface to get a Name of an object.
 */
public interface Named {
  /**
   * @return a name describing this object
   */
  public String getName();
}
