/*
 * Stand-in for the Facebook SDK 3 (sign-in and upload service, not rebuilt here): just the members
 * that the publish dialog calls.
 */
package com.facebook;

public enum SessionState
{
  CREATED, OPENED, CLOSED;

  public boolean isOpened()
  {
    return this == OPENED;
  }

  public boolean isClosed()
  {
    return this == CLOSED;
  }
}
