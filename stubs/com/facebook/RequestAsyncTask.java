/*
 * Stand-in for the Facebook SDK 3 (sign-in and upload service, not rebuilt here): just the members
 * that the publish dialog calls.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;

/** Uploads off the UI thread, reading the whole file, and answers on the UI thread. */
public class RequestAsyncTask
{
  private final Request mRequest;

  public RequestAsyncTask(Request request)
  {
    mRequest = request;
  }

  public void execute()
  {
    new Thread()
    {
      public void run()
      {
        IOException error = null;
        try
        {
          Files.readAllBytes(mRequest.mFile.toPath());
        }
        catch (IOException e)
        {
          error = e;
        }
        final Response response = new Response(error);
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
          public void run()
          {
            mRequest.mCallback.onCompleted(response);
          }
        });
      }
    }.start();
  }
}
