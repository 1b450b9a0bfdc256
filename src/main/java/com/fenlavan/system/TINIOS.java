/*
 * Holds static native calls into the board's operating system; the private constructor keeps other
 * code from creating instances.
 */
package com.fenlavan.system;

/**
 * Calls into the board's operating system.
 */
public class TINIOS
{
  private TINIOS()
  {
  }

  /**
   * True when the current user may change the board's settings.
   */
  public static native boolean isCurrentUserAdmin();
}
