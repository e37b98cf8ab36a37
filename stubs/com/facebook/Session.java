/*
 * Stand-in for the Facebook SDK 3 (sign-in and upload service, not rebuilt here): just the members
 * that the publish dialog calls.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/** Opening for publish signs in at once: there is no login dialog to show. */
public class Session
{
  /**
   * The SDK's session reads the application id from the context given to its builder; this one
   * ignores the context.
   */
  private static Session sActiveSession;
  private SessionState mState = SessionState.CREATED;

  public interface StatusCallback
  {
    void call(Session session, SessionState state, Exception exception);
  }

  public static class Builder
  {
    public Builder(Context context)
    {
    }

    public Session build()
    {
      return new Session();
    }
  }

  public static class OpenRequest
  {
    private StatusCallback mCallback;

    public OpenRequest(Activity activity)
    {
    }

    public OpenRequest setLoginBehavior(SessionLoginBehavior behavior)
    {
      return this;
    }

    public OpenRequest setDefaultAudience(SessionDefaultAudience audience)
    {
      return this;
    }

    /**
     * The permissions, login behavior and audience are ignored here; the SDK asks the user for
     * these permissions at sign-in.
     */
    public OpenRequest setPermissions(List<String> permissions)
    {
      return this;
    }

    public OpenRequest setCallback(StatusCallback callback)
    {
      mCallback = callback;
      return this;
    }
  }

  public static synchronized Session getActiveSession()
  {
    return sActiveSession;
  }

  public static synchronized void setActiveSession(Session session)
  {
    sActiveSession = session;
  }

  public SessionState getState()
  {
    return mState;
  }

  public boolean isOpened()
  {
    return mState.isOpened();
  }

  public void openForPublish(final OpenRequest request)
  {
    mState = SessionState.OPENED;
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      public void run()
      {
        if (request.mCallback != null)
          request.mCallback.call(Session.this, mState, null);
      }
    });
  }
}
