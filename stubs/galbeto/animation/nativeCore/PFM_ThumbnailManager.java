/*
 * Stand-in for the native engine's SWIG binding (the engine is a renderer and is not rebuilt here):
 * thumbnails of the panels, rendered from the project's strokes.
 */
package galbeto.animation.nativeCore;

public class PFM_ThumbnailManager
{
  private static final PFM_ThumbnailManager sInstance = new PFM_ThumbnailManager();
  private int mWidth = 1;
  private int mHeight = 1;

  public static PFM_ThumbnailManager instance()
  {
    return sInstance;
  }

  public synchronized void setThumbnailSize(int width, int height)
  {
    mWidth = width;
    mHeight = height;
  }

  /**
   * Fills pixels with the panel as width x height RGBA bytes, the model frame scaled to that size;
   * returns the bytes written.
   */
  public synchronized long thumbnailForPanel(int panel, byte[] pixels, int size)
  {
    PFM_Project project = PFM_Project.instance();
    float[] frameToSize = new float[16];
    frameToSize[0] = 2f / project.getFrameWidth();
    frameToSize[5] = -2f / project.getFrameHeight();
    frameToSize[10] = 1;
    frameToSize[12] = -1;
    frameToSize[13] = 1;
    frameToSize[15] = 1;
    return project.render(panel, mWidth, mHeight, frameToSize, pixels, size);
  }
}
