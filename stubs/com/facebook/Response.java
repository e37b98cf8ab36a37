/*
 * Stand-in for the Facebook SDK 3 (sign-in and upload service, not rebuilt here): just the members
 * that the publish dialog calls.
 */
package com.facebook;

import java.io.IOException;

public class Response
{
  private final IOException mError;

  Response(IOException error)
  {
    mError = error;
  }

  /** Null when the upload read the whole file. */
  public IOException getError()
  {
    return mError;
  }
}
