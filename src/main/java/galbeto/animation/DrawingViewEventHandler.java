/*
 * Turns touch events on the drawing view into either tool input or view pan, zoom and rotation.
 * handleTouchEvent tracks at most two pointers in parallel slot arrays. One pointer drives a
 * stroke, sent as down, move and up calls to the tool manager. A second pointer ends that stroke
 * and starts a two-finger gesture. The gesture either goes to the tool, when it has a valid
 * selection, or updates mOffsetX, mOffsetY and mScaleFactor, which the renderer reads through
 * getOffsetsAndScale. Every tool call is wrapped in a Runnable and queued on mMainGLView rather
 * than called on the touch thread.
 */
package galbeto.animation;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import galbeto.animation.nativeCore.PFT_ToolManager;

/**
 * Class used to centralize the logic of the events
 * sent to the drawing view.
 */
public class DrawingViewEventHandler implements GLEventHandler
{
  DrawingViewEventHandler(Context context)
  {
    // The context is only stored; nothing in this class reads it.
    mContext = context;
  }

  public int numDown()
  {
    // Counts pointers accepted by handleTouchEvent, from 0 to MAX_POINTERS.
    return mNumDown;
  }

  /**
   * Reset the view offsets and scale
   */
  public void resetView()
  {
    mOffsetY = 0;
    mOffsetX = 0;
    mScaleFactor = 1f;
  }

  public CoordinateConverter converter()
  {
    return mConverter;
  }

  /**
   * These statics are shared by every instance; the pan step measures zoom centres from this
   * half-size and scales horizontal movement by mAspect.
   */
  static public float mHalfWidth = 512;
  static public float mHalfHeight = 512;
  static public float mAspect = 1;

  public boolean mStylusOnly = false;

  /**
   * When the tool has a valid selection it captures all the gestures. Else our
   * normal processing takes place.
   */
  public boolean toolHandlesGesture()
  {
    // This check is repeated on every move, so selecting or deselecting mid-gesture switches
    // between tool gestures and view panning.
    return PFT_ToolManager.instance().hasValidSelection();
  }
  void computeGestureParams(MotionEvent e, float[] x, float[] y)
  {

  }
  public void beginStylusOnlyMode()
  {
    // handleTouchEvent clears this again whenever the current tool is neither brush nor eraser.
    mStylusOnly = true;
  }
  public void endStylusOnlyMode()
  {
    mStylusOnly = false;
  }

  public void postPointerDown(final float x, final float y, final float pressure)
  {
    AnimationishActivity.mMainGLView.queueEvent(new Runnable() {
      @Override
      public void run()
      {
        // The pressure argument is not forwarded; the tool always gets a fixed 1.0f.
        AnimationishActivity.mToolManager.pointerDown(PFT_ToolManager.EventContext.DRAWING_VIEW, x, y, 1.0f);
      }
    });
  }

  public void postFakePointerDown(final float x, final float y)
  {
    AnimationishActivity.mMainGLView.queueEvent(new Runnable() {
      @Override
      public void run()
      {
        // Re-anchors the tool's current operation at a new point instead of starting a new one,
        // used when the remaining finger becomes the primary pointer.
        AnimationishActivity.mToolManager.resetInitialClick(PFT_ToolManager.EventContext.DRAWING_VIEW, x, y);
      }
    });
  }

  public void postPointerMove(final float[] x, final float[] y, final float[] pressures)
  {
    AnimationishActivity.mMainGLView.queueEvent(new Runnable() {
      @Override
      public void run()
      {
        // The arrays are captured by the Runnable, so callers must not reuse them after posting;
        // x.length gives the sample count.
        AnimationishActivity.mToolManager.pointerMove(PFT_ToolManager.EventContext.DRAWING_VIEW, x.length, x, y, pressures);
      }
    });
  }

  public void postPointerUp()
  {
    // The timeline cell is cleared right away on the calling thread, before the queued tool call
    // runs.
    TimelineCellView.clearCurrentFrame();
    AnimationishActivity.mMainGLView.queueEvent(new Runnable() {
      @Override
      public void run()
      {
        AnimationishActivity.mToolManager.pointerUp(PFT_ToolManager.EventContext.DRAWING_VIEW);
      }
    });
  }

  public void postToolGesture(final float dx, final float dy, final float scale, final float rotation, final float pivotX, final float pivotY)
  {
    TimelineCellView.clearCurrentFrame();
    AnimationishActivity.mMainGLView.queueEvent(new Runnable() {
      @Override
      public void run()
      {
        AnimationishActivity.mToolManager.gesture(PFT_ToolManager.EventContext.DRAWING_VIEW, dx, dy, scale, rotation, pivotX, pivotY);
      }
    });

  }

  public void postPointerCancel()
  {
    TimelineCellView.clearCurrentFrame();
    AnimationishActivity.mMainGLView.queueEvent(new Runnable() {
      @Override
      public void run()
      {
        AnimationishActivity.mToolManager.cancelCurrentToolOperation();
      }
    });
  }

  /**
   * Returns false when the event is ignored, either because no converter is set, the stylus-only
   * filter drops it, too many pointers are down, or on cancel. Otherwise it returns true.
   */
  public boolean handleTouchEvent(MotionEvent ev)
  {
    if (mConverter == null)
    {
      return false;
    }

    AnimationishActivity.sActivity.hideLibraryIfVisible();

    final int rawAction = ev.getAction();
    final int action = ev.getActionMasked();
    // The pointer index is taken from the raw action bits, so on POINTER_DOWN or POINTER_UP it
    // names the finger that changed, not always index 0.
    final int pointerIndex = (rawAction & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    final int pointerId = ev.getPointerId(pointerIndex);
    int n = ev.getPointerCount();

    // Stylus-only mode applies to the brush and eraser only; in that mode,
    // events not coming from a stylus or eraser are ignored.
    if (AnimationishActivity.mToolManager.currentTool() != PFT_ToolManager.ToolId.BRUSH && AnimationishActivity.mToolManager.currentTool() != PFT_ToolManager.ToolId.ERASER)
      mStylusOnly = false;
    // Only the pointer that triggered the action is checked, so a finger move during a stylus
    // stroke is judged by the pointer at index 0.
    if (mStylusOnly && !(ev.getToolType(pointerIndex) == MotionEvent.TOOL_TYPE_STYLUS || ev.getToolType(pointerIndex) == MotionEvent.TOOL_TYPE_ERASER))
    {
      return false;
    }

    float[] x = new float[2];
    float[] y = new float[2];
    float[] pp = new float[2];
    int histSize = 0;
    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
    {
      Log.i("TOOL", "DOWN: " + n + " " + (mNumDown + 1));
      // Ignore touches that come through after we already have 2 touches down
      if (mNumDown >= MAX_POINTERS)
      {
        Log.i("TOOL", "Too many pointers");
        return false;
      }

      // New pointers fill the next free slot, so slot 0 is always the first finger down.
      mPointerId[mNumDown] = pointerId;
      mPointerX[mNumDown] = ev.getX(pointerIndex);
      mPointerY[mNumDown] = ev.getY(pointerIndex);
      mDown[mNumDown] = true;
      mNumDown++;

      if (mNumDown == 1)
      {
        long currentTime = ev.getEventTime();
        // Two first-finger downs less than 150 ms apart count as a double tap. For example, taps
        // at 1000 and 1120 ms are 120 ms apart, so the view resets. Any stroke the first tap
        // started is cancelled.
        if ((mPreviousTime != 0) && (currentTime - mPreviousTime < 150))
        {
          // Two click within some time, reset view
          Log.i("TOOL", "Reset view");
          mSendToTool = false;
          postPointerCancel();

          resetView();

          mPreviousTime = currentTime;
          return true;
        }
        else
        {
          // See if it's inside the valid area
          mSendToTool = eventIsInsideValidArea(ev);
          if (mSendToTool)
          {
            float[] model = new float[2];
            mConverter.pixelToModel(mPointerX[0], mPointerY[0], model);
            // mPointerPressure[0] is only set by earlier moves, but postPointerDown ignores it
            // anyway.
            postPointerDown(model[0], model[1], mPointerPressure[0]);
          }
        }

        mPreviousTime = currentTime;
      }
      else
      {
        if (mSendToTool)
        {
          long currentTime = ev.getEventTime();
          // A second finger within 500 ms of the first touch cancels the stroke, treating it as
          // the start of a pinch. Later than that, the stroke is kept with a normal pointer up.
          if ((mPreviousTime != 0) && (currentTime - mPreviousTime < 500))
          {
            postPointerCancel();
          }
          else
          {
            postPointerUp();
          }
        }
        mSendToTool = false;
        mGesture = true;
        // mPreviousScale is reset here, but the gesture step computes its own ratio from the
        // stored positions.
        mPreviousScale = 1;
      }

    }
    else if (action == MotionEvent.ACTION_MOVE)
    {
      if (mGesture)
      {

        // The arrays start from the last known positions, so a slot whose pointer is missing from
        // this event keeps its old value.
        x[0] = mPointerX[0];
        x[1] = mPointerX[1];
        y[0] = mPointerY[0];
        y[1] = mPointerY[1];
        pp[0] = mPointerPressure[0];
        pp[1] = mPointerPressure[1];

        for (int i = 0; i < n; i++)
        {
          int id = ev.getPointerId(i);
          if (id == mPointerId[0])
          {
            x[0] = ev.getX(i);
            y[0] = ev.getY(i);
            pp[0] = ev.getPressure(i);

            if (ev.getToolType(i) == MotionEvent.TOOL_TYPE_FINGER || ev.getToolType(i) == MotionEvent.TOOL_TYPE_UNKNOWN )
            {
              pp[0] = 1.0f;
            }
          }
          else if (id == mPointerId[1])
          {
            x[1] = ev.getX(i);
            y[1] = ev.getY(i);
            pp[1] = ev.getPressure(i);

            if (ev.getToolType(i) == MotionEvent.TOOL_TYPE_FINGER || ev.getToolType(i) == MotionEvent.TOOL_TYPE_UNKNOWN )
            {
              pp[1] = 1.0f;
            }

          }
        }

        float centerX = (x[0] + x[1]) / 2f;
        float centerY = (y[0] + y[1]) / 2f;

        // The zoom factor is the ratio of the new finger distance to the old one. For example, 200
        // px growing to 300 px gives sc = 1.5. A zero old distance leaves sc at 1 to avoid
        // dividing by zero.
        float scale = (float) Math.sqrt((x[1] - x[0]) * (x[1] - x[0]) + (y[1] - y[0]) * (y[1] - y[0]));
        float oldScale = (float) Math.sqrt((mPointerX[1] - mPointerX[0]) * (mPointerX[1] - mPointerX[0]) + (mPointerY[1] - mPointerY[0]) * (mPointerY[1] - mPointerY[0]));

        float sc = 1;
        if (oldScale != 0)
        {
          sc = scale / oldScale;
        }

        // Compute angle between two vectors
        float angle;
        float cross;
        float dot;
        float x1 = x[1] - x[0];
        float y1 = y[1] - y[0];
        float dx1 = mPointerX[1] - mPointerX[0];
        float dy1 = mPointerY[1] - mPointerY[0];

        cross = (x1 * dy1) - (y1 * dx1);
        dot = (x1 * dx1) + (y1 * dy1);

        // atan2(cross, dot) gives the signed angle from the new vector to the old one. For
        // example, an old vector (100, 0) and a new one (0, 100) give cross = -10000 and dot = 0,
        // so the angle is -π/2.
        angle = (float) Math.atan2(cross, dot);

        // dx and dy are the shift of the midpoint. For example, fingers moving from x = 100 and
        // 300 to x = 120 and 320 give dx = 20.
        float dx = -(mPointerX[0] + mPointerX[1] - (x[1] + x[0])) / 2f;
        float dy = -(mPointerY[0] + mPointerY[1] - (y[1] + y[0])) / 2f;
        if (toolHandlesGesture())
        {
          float[] model1 = new float[2];
          float[] model2 = new float[2];
          float[] model3 = new float[2];
          // Converting both (0, 0) and (dx, dy) and subtracting turns the pixel shift into a
          // model-space delta, so any view offset cancels out.
          mConverter.pixelToModel(0, 0, model1);
          mConverter.pixelToModel(dx, dy, model2);
          mConverter.pixelToModel(centerX, centerY, model3);
          postToolGesture(model2[0] - model1[0], model2[1] - model1[1], sc, angle, model3[0], model3[1]);

        }
        else
        {
          mScaleFactor *= sc;

          // The accumulated zoom is clamped to the range 0.01 to 100.
          if (mScaleFactor < 0.01f)
          {
            mScaleFactor = 0.01f;
          }

          if (mScaleFactor > 100)
          {
            mScaleFactor = 100f;
          }

          centerX = centerX - mHalfWidth;
          centerY = centerY - mHalfHeight;

          dx /= mScaleFactor;
          dy /= mScaleFactor;

          // The pan is divided by the zoom, then the offset adds centre·(1 − sc) to zoom about the
          // finger midpoint. For example, a centre 100 px right of the middle with sc = 2 adds
          // -100.
          mOffsetX = mOffsetX + dx * mAspect + centerX - centerX * sc;
          mOffsetY = mOffsetY + dy + centerY - centerY * sc;

        }

        // Saving the current positions makes the next move compare against this event, so sc and
        // angle are deltas per event, not totals.
        mPointerX[0] = x[0];
        mPointerX[1] = x[1];
        mPointerY[0] = y[0];
        mPointerY[1] = y[1];

        mPointerPressure[0] = pp[0];
        mPointerPressure[1] = pp[1];
      }
      else
      {
        histSize = ev.getHistorySize();
        // One extra slot holds the current sample after the batched historical ones, so the tool
        // gets every sample of the event in order.
        float[] hx = new float[histSize + 1];
        float[] hy = new float[histSize + 1];
        float[] hp = new float[histSize + 1];

        int id = ev.findPointerIndex(mPointerId[0]);

        if (id >= 0 && id < n)
        {
          // Moves also reach the tool while it has a selection, even if this stroke was not sent
          // to it.
          if (mSendToTool || toolHandlesGesture())
          {
            float[] model = new float[2];
            for (int k = 0; k < histSize; k++)
            {
              mConverter.pixelToModel(ev.getHistoricalX(id, k), ev.getHistoricalY(id, k), model);
              hx[k] = model[0];
              hy[k] = model[1];
              hp[k] = ev.getHistoricalPressure(id, k);

              // Finger or unknown tools have no real pressure, so they are fixed at 1.0; stylus
              // pressure is capped at 1.0.
              if (ev.getToolType(id) == MotionEvent.TOOL_TYPE_FINGER || ev.getToolType(id) == MotionEvent.TOOL_TYPE_UNKNOWN )
              {
                hp[k] = 1.0f;
              }

              if(hp[k] > 1.0f)
                hp[k] = 1.0f;
            }

            x[0] = ev.getX(id);
            y[0] = ev.getY(id);
            mConverter.pixelToModel(x[0], y[0], model);
            hx[histSize] = model[0];
            hy[histSize] = model[1];
            pp[0] = ev.getPressure(id);
            hp[histSize] = pp[0];

            if (ev.getToolType(id) == MotionEvent.TOOL_TYPE_FINGER || ev.getToolType(id) == MotionEvent.TOOL_TYPE_UNKNOWN )
            {
              pp[0] = 1.0f;
              hp[histSize] = 1.0f;
            }

            if(pp[0] > 1.0f)
            {
              pp[0] = 1.0f;
              hp[histSize] = 1.0f;
            }

            postPointerMove(hx, hy, hp);
            mPointerX[0] = x[0];
            mPointerY[0] = y[0];
            mPointerPressure[0] = pp[0];
          }
        }
      }
    }
    else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP)
    {
      if (mNumDown > 0)
      {
        mNumDown--;

        // Going from two pointers to one ends the gesture. If the first finger lifted, the second
        // moves into slot 0 so later single-pointer moves follow it.
        if (mNumDown == 1)
        {
          // Keep the other finger down as a new gesture
          mGesture = false;
          if (pointerId == mPointerId[0])
          {
            mPointerId[0] = mPointerId[1];
            mPointerId[1] = INVALID_POINTER_ID;
            int id = ev.findPointerIndex(mPointerId[0]);
            if (id >= 0 && id < n)
            {
              mPointerX[0] = ev.getX(id);
              mPointerY[0] = ev.getY(id);
              Log.i("TOOL", "SENDING FAKE DOWN: " + mPointerX[0] + " " + mPointerY[0]);

              // Restart the tool operation from the remaining pointer
              if (toolHandlesGesture())
              {
                mSendToTool = true;
                float[] model = new float[2];
                mConverter.pixelToModel(mPointerX[0], mPointerY[0], model);
                postFakePointerDown(model[0], model[1]);
              }

            }
          }
        }
        else
        {
          // Going from one pointer to none ends the stroke. A finger lifted out of a gesture
          // leaves mSendToTool false, so the tool only gets the up while it keeps a selection.
          if (mSendToTool || toolHandlesGesture())
          {
            postPointerUp();
          }
        }

        TimelineCellView.scheduleUpdate();
      }
      else
      {
        // An up with no counted pointers, for example one rejected as a third finger or after a
        // cancel, clears all tracking state.
        mGesture = false;
        mSendToTool = false;
        mDown[0] = false;
        mDown[1] = false;
        mPointerId[0] = INVALID_POINTER_ID;
        mPointerId[1] = INVALID_POINTER_ID;

        postPointerCancel();
      }
    }
    else if (action == MotionEvent.ACTION_CANCEL)
    {
      // mNumDown is not reset here, unlike the slot ids and flags.
      mGesture = false;
      mSendToTool = false;
      mDown[0] = false;
      mDown[1] = false;
      mPointerId[0] = INVALID_POINTER_ID;
      mPointerId[1] = INVALID_POINTER_ID;

      postPointerCancel();
      return false;
    }

    return true;
  }

  public void getOffsetsAndScale(float[] offsetscale)
  {
    // The caller's array must hold at least three floats: x offset, y offset, then scale.
    offsetscale[0] = mOffsetX;
    offsetscale[1] = mOffsetY;
    offsetscale[2] = mScaleFactor;
  }

  boolean eventIsInsideValidArea(MotionEvent ev)
  {
    // Every event counts as inside, so a first touch always starts a tool stroke unless it is a
    // double tap.
    return true;
  }




  /**
   * While this is null, handleTouchEvent rejects every event.
   */
  public CoordinateConverter mConverter = null;

  private Context mContext;

  public final int MAX_POINTERS = 2;
  /**
   * These hold the last known pixel position and pressure of each tracked pointer. Moves compare
   * against them to get deltas.
   */
  private float[] mPointerX = new float[MAX_POINTERS];
  private float[] mPointerY = new float[MAX_POINTERS];
  private float[] mPointerPressure = new float[MAX_POINTERS];
  private int[] mPointerId = { INVALID_POINTER_ID, INVALID_POINTER_ID };
  private boolean[] mDown = { false, false };
  private long mPreviousTime = 0;
  private boolean mSendToTool = false;
  private boolean mGesture = false;
  private int mNumDown = 0;
  private float mPreviousScale = 1;
  private static final int INVALID_POINTER_ID = -1;
  public float mFrameHeight = 1024.0f;
  public float mOffsetX = 0;
  public float mOffsetY = 0;
  public float mScaleFactor = 1;
  /**
   * Minimum length of the touch point vector.
   */
  final public static int MINIMUM_LENGTH = 25;
}
