package galbeto.animation;

import android.view.MotionEvent;

/**
 * What the drawing view and its renderer ask of the handler of its events.
 */
public interface GLEventHandler
{
  boolean handleTouchEvent(MotionEvent ev);

  /**
   * Fills offsetscale with the view's x offset, y offset and scale.
   */
  void getOffsetsAndScale(float[] offsetscale);
}
