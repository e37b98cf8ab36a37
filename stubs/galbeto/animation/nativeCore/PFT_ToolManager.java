/*
 * Stand-in for the native engine's SWIG binding (the engine is a renderer and is not rebuilt here):
 * the tool manager. The brush lays points on the current panel, the eraser takes out those it
 * passes near, and while the text tool is current the pointer events go to its callback. No tool
 * makes a selection. Drawing into the device's GL context is the renderer's part: it draws nothing.
 */
package galbeto.animation.nativeCore;

import java.util.List;

public class PFT_ToolManager implements PFT_ToolTypes
{
  public enum ToolId { BRUSH, ERASER, PAINT, TEXT }

  public enum DrawBehindState { YES, NO }

  private static final float kEraserRadius = 20;
  private static final PFT_ToolManager sInstance = new PFT_ToolManager();

  private ToolId mCurrentTool = ToolId.BRUSH;
  private DrawBehindState mDrawBehind = DrawBehindState.NO;
  private List<float[]> mStroke = null;
  private long mTextTool = 0;

  public static PFT_ToolManager instance()
  {
    return sInstance;
  }

  public synchronized ToolId currentTool()
  {
    return mCurrentTool;
  }

  public synchronized void setCurrentTool(ToolId tool)
  {
    mCurrentTool = tool;
  }

  public synchronized DrawBehindState drawBehind()
  {
    return mDrawBehind;
  }

  public synchronized void setDrawBehindState(DrawBehindState state)
  {
    mDrawBehind = state;
  }

  public boolean hasValidSelection()
  {
    return false;
  }

  public synchronized void setTextTool(SWIGTYPE_p_PFT_ToolCallback callback)
  {
    mTextTool = SWIGTYPE_p_PFT_ToolCallback.getCPtr(callback);
  }

  private PFT_ToolCallback textTool()
  {
    return (mCurrentTool == ToolId.TEXT) ? PFT_ToolCallback.fromCPtr(mTextTool) : null;
  }

  public synchronized boolean pointerDown(EventContext context, float x, float y, float pressure)
  {
    PFT_ToolCallback text = textTool();
    if (text != null)
      return text.pointerDown(context, x, y);
    mStroke = (mCurrentTool == ToolId.BRUSH) ? PFM_Project.instance().beginStroke() : null;
    apply(x, y, pressure);
    return true;
  }

  /** Starts the stroke again from (x, y), as a pointerDown would. */
  public synchronized void resetInitialClick(EventContext context, float x, float y)
  {
    pointerDown(context, x, y, 1.0f);
  }

  public synchronized boolean pointerMove(EventContext context, int count, float[] x, float[] y, float[] pressures)
  {
    PFT_ToolCallback text = textTool();
    for (int i = 0; i < count; ++i)
    {
      if (text != null)
        text.pointerMove(context, x[i], y[i]);
      else
        apply(x[i], y[i], pressures[i]);
    }
    return true;
  }

  public synchronized boolean pointerUp(EventContext context)
  {
    PFT_ToolCallback text = textTool();
    mStroke = null;
    return (text == null) || text.pointerUp(context);
  }

  public void gesture(EventContext context, float dx, float dy, float scale, float rotation, float pivotX, float pivotY)
  {
  }

  public synchronized void cancelCurrentToolOperation()
  {
    if (mStroke != null)
      PFM_Project.instance().removeStroke(mStroke);
    mStroke = null;
  }

  private void apply(float x, float y, float pressure)
  {
    if (mStroke != null)
      mStroke.add(new float[] { x, y, pressure });
    else if (mCurrentTool == ToolId.ERASER)
      PFM_Project.instance().erase(x, y, kEraserRadius);
  }

  public long renderPanel(int panel, int width, int height, float[] mvpMatrix, byte[] buffer, int size)
  {
    return PFM_Project.instance().render(panel, width, height, mvpMatrix, buffer, size);
  }

  /** The renderer's on-screen draw into the current GL context, which Robolectric does not have. */
  public void drawPanel(int panel, float[] mvpMatrix)
  {
  }
}
