/*
 * Stand-in for the device's GL thread and EGL surface, which Robolectric does not emulate: a
 * Robolectric shadow of GLSurfaceView (named in robolectric.properties). One thread runs, in order,
 * what is queued with queueEvent, and after each piece of work draws a frame through the renderer,
 * telling it first of the surface and of the view's size, as the device's GL thread does.
 */
package standin;

import android.opengl.GLSurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class GLThreadStandIn extends ShadowSurfaceView
{
  @RealObject private GLSurfaceView mView;
  private GLSurfaceView.Renderer mRenderer;
  private int mWidth = -1;
  private int mHeight = -1;
  private final ExecutorService mThread = Executors.newSingleThreadExecutor(new ThreadFactory()
  {
    public Thread newThread(Runnable r)
    {
      Thread t = new Thread(r, "GLThread stand-in");
      t.setDaemon(true);
      return t;
    }
  });

  @Implementation
  protected void setRenderer(GLSurfaceView.Renderer renderer)
  {
    mRenderer = renderer;
    // The surface comes once the view is attached and laid out.
    mView.post(new Runnable()
    {
      public void run()
      {
        requestRender();
      }
    });
  }

  @Implementation
  protected void queueEvent(Runnable r)
  {
    mThread.execute(r);
    requestRender();
  }

  @Implementation
  protected void requestRender()
  {
    mThread.execute(new Runnable()
    {
      public void run()
      {
        drawFrame();
      }
    });
  }

  private void drawFrame()
  {
    int width = mView.getWidth();
    int height = mView.getHeight();
    if (mRenderer == null || width == 0 || height == 0)
      return;
    if (mWidth < 0)
      mRenderer.onSurfaceCreated(null, null);
    if (width != mWidth || height != mHeight)
    {
      mWidth = width;
      mHeight = height;
      mRenderer.onSurfaceChanged(null, width, height);
    }
    mRenderer.onDrawFrame(null);
  }
}
