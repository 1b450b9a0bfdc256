/*
 * Checked exception with an optional message, so code that commits must catch or declare it; the
 * tests match on its message text.
 */
package com.fenlavan.system;

/**
 * Thrown when the network configuration cannot be committed.
 */
public class CommitException extends Exception
{
  public CommitException()
  {
    super();
  }

  public CommitException(String message)
  {
    super(message);
  }
}
