package galbeto.animation;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import galbeto.animation.nativeCore.PFM_Project;
import galbeto.animation.nativeCore.PFT_ToolManager;

/**
 * Draws the current panel through the engine. The model frame is fitted to the surface, then
 * scaled by the handler's scale about the surface centre and moved by its offsets; pixelToModel is
 * the inverse of that transform.
 */
public class GLRenderer implements GLSurfaceView.Renderer, CoordinateConverter
{
  public boolean mFirstDrawDone = false;
  private final GLEventHandler mHandler;
  private final Map<Long, GLSurfaceViewImpl.SubviewInterface> mSubviews;

  GLRenderer(GLEventHandler handler, Map<Long, GLSurfaceViewImpl.SubviewInterface> subviews)
  {
    mHandler = handler;
    mSubviews = subviews;
  }

  public void onSurfaceCreated(GL10 unused, EGLConfig config)
  {
    GLES20.glClearColor(1f, 1f, 1f, 1f);
  }

  public void onSurfaceChanged(GL10 unused, int width, int height)
  {
    GLES20.glViewport(0, 0, width, height);
    DrawingViewEventHandler.mHalfWidth = width / 2f;
    DrawingViewEventHandler.mHalfHeight = height / 2f;
    DrawingViewEventHandler.mAspect = (float) width / height;
  }

  public void onDrawFrame(GL10 unused)
  {
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    float[] offsetscale = new float[3];
    mHandler.getOffsetsAndScale(offsetscale);
    float[] mvpMatrix = new float[16];
    getMVPMatrix(mvpMatrix, 2 * DrawingViewEventHandler.mHalfWidth, 2 * DrawingViewEventHandler.mHalfHeight, offsetscale);
    PFT_ToolManager.instance().drawPanel(PFM_Project.instance().getCurrentPanel(), mvpMatrix);
    mFirstDrawDone = true;
  }

  /**
   * The frame fitted to width x height and filling it when the aspects agree.
   */
  static public void getMVPMatrixForExport(float[] mvpMatrix, int width, int height)
  {
    getMVPMatrix(mvpMatrix, width, height, new float[] { 0, 0, 1 });
  }

  /**
   * Column-major, from model space (y down) to clip space: pixel = half + scale * (fit * (model -
   * frame centre) + offset), the x offset divided by the aspect that the handler's pan multiplied
   * in.
   */
  static void getMVPMatrix(float[] mvpMatrix, float width, float height, float[] offsetscale)
  {
    PFM_Project project = PFM_Project.instance();
    float fit = fit(width, height);
    float scale = offsetscale[2];
    Arrays.fill(mvpMatrix, 0);
    mvpMatrix[0] = 2 * scale * fit / width;
    mvpMatrix[5] = -2 * scale * fit / height;
    mvpMatrix[10] = 1;
    mvpMatrix[12] = 2 * scale * (offsetscale[0] / DrawingViewEventHandler.mAspect - fit * project.getFrameWidth() / 2) / width;
    mvpMatrix[13] = -2 * scale * (offsetscale[1] - fit * project.getFrameHeight() / 2) / height;
    mvpMatrix[15] = 1;
  }

  /**
   * The scale that fits the model frame into width x height.
   */
  private static float fit(float width, float height)
  {
    PFM_Project project = PFM_Project.instance();
    return Math.min(width / project.getFrameWidth(), height / project.getFrameHeight());
  }

  public void pixelToModel(float x, float y, float[] model)
  {
    float[] offsetscale = new float[3];
    mHandler.getOffsetsAndScale(offsetscale);
    PFM_Project project = PFM_Project.instance();
    float fit = fit(2 * DrawingViewEventHandler.mHalfWidth, 2 * DrawingViewEventHandler.mHalfHeight);
    model[0] = ((x - DrawingViewEventHandler.mHalfWidth) / offsetscale[2] - offsetscale[0] / DrawingViewEventHandler.mAspect) / fit + project.getFrameWidth() / 2;
    model[1] = ((y - DrawingViewEventHandler.mHalfHeight) / offsetscale[2] - offsetscale[1]) / fit + project.getFrameHeight() / 2;
  }

  /**
   * Asks every registered subview, on this GL thread, to bring its thumbnail up to date.
   */
  public void updateThumbnails()
  {
    List<GLSurfaceViewImpl.SubviewInterface> subviews;
    synchronized (mSubviews)
    {
      subviews = new ArrayList<GLSurfaceViewImpl.SubviewInterface>(mSubviews.values());
    }
    for (GLSurfaceViewImpl.SubviewInterface subview : subviews)
    {
      subview.updateThumbnail();
    }
  }
}
