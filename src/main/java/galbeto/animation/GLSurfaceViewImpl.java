package galbeto.animation;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.TreeMap;

/**
 * The drawing view. Touches go to its DrawingViewEventHandler; its renderer draws the current panel
 * and refreshes the thumbnails of the subviews registered by position.
 */
public class GLSurfaceViewImpl extends GLSurfaceView
{
  public interface SubviewInterface
  {
    void updateThumbnail();
  }

  public GLRenderer mRenderer;
  public DrawingViewEventHandler mEventHandler;
  /**
   * The renderer walks it on the GL thread while the UI thread changes it, so every access locks it.
   */
  final TreeMap<Long, SubviewInterface> mSubviews = new TreeMap<Long, SubviewInterface>();

  public GLSurfaceViewImpl(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    mEventHandler = new DrawingViewEventHandler(context);
    mRenderer = new GLRenderer(mEventHandler, mSubviews);
    mEventHandler.mConverter = mRenderer;
    setEGLContextClientVersion(2);
    setRenderer(mRenderer);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    return mEventHandler.handleTouchEvent(event);
  }

  public void addSubview(long position, SubviewInterface subview)
  {
    synchronized (mSubviews)
    {
      mSubviews.put(position, subview);
    }
  }

  public void removeSubview(long position)
  {
    synchronized (mSubviews)
    {
      mSubviews.remove(position);
    }
  }
}
