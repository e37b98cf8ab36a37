/*
 * Stand-in for the native engine's SWIG binding (the engine is a renderer and is not rebuilt here):
 * the project, a row of panels, each holding the brush strokes drawn on it in model space, and a
 * plain raster of them for exports and thumbnails.
 */
package galbeto.animation.nativeCore;

import java.util.ArrayList;
import java.util.List;

public class PFM_Project
{
  private static final int kNumPanels = 8;
  private static final float kFrameWidth = 1024;
  private static final float kFrameHeight = 768;
  private static final float kBrushRadius = 6;
  private static final PFM_Project sInstance = new PFM_Project();

  /** Per panel, its strokes; a stroke is a list of {x, y, pressure}. */
  private final List<List<List<float[]>>> mPanels = new ArrayList<List<List<float[]>>>();
  private int mCurrentPanel = 0;

  private PFM_Project()
  {
    for (int i = 0; i < kNumPanels; ++i)
    {
      mPanels.add(new ArrayList<List<float[]>>());
    }
  }

  public static PFM_Project instance()
  {
    return sInstance;
  }

  public synchronized int getCurrentPanel()
  {
    return mCurrentPanel;
  }

  public synchronized void setCurrentPanel(int panel)
  {
    if (panel >= 0 && panel < kNumPanels)
      mCurrentPanel = panel;
  }

  public int getNumPanels()
  {
    return kNumPanels;
  }

  public float getFrameWidth()
  {
    return kFrameWidth;
  }

  public float getFrameHeight()
  {
    return kFrameHeight;
  }

  public synchronized boolean isPanelEmpty(int panel)
  {
    return mPanels.get(panel).isEmpty();
  }

  synchronized List<float[]> beginStroke()
  {
    List<float[]> stroke = new ArrayList<float[]>();
    mPanels.get(mCurrentPanel).add(stroke);
    return stroke;
  }

  synchronized void removeStroke(List<float[]> stroke)
  {
    mPanels.get(mCurrentPanel).remove(stroke);
  }

  /** Takes out of the current panel every point within radius of (x, y), splitting strokes there. */
  synchronized void erase(float x, float y, float radius)
  {
    List<List<float[]>> kept = new ArrayList<List<float[]>>();
    for (List<float[]> stroke : mPanels.get(mCurrentPanel))
    {
      List<float[]> piece = new ArrayList<float[]>();
      for (float[] p : stroke)
      {
        if ((p[0] - x) * (p[0] - x) + (p[1] - y) * (p[1] - y) <= radius * radius)
        {
          if (!piece.isEmpty())
            kept.add(piece);
          piece = new ArrayList<float[]>();
        }
        else
        {
          piece.add(p);
        }
      }
      if (!piece.isEmpty())
        kept.add(piece);
    }
    mPanels.set(mCurrentPanel, kept);
  }

  /**
   * Rasters the panel into width x height RGBA bytes: a light background and the strokes dark,
   * model points placed through mvpMatrix (column-major, model to clip space). Returns the bytes
   * written.
   */
  synchronized int render(int panel, int width, int height, float[] mvpMatrix, byte[] buffer, int size)
  {
    int bytes = Math.min(Math.min(size, buffer.length), width * height * 4);
    for (int i = 0; i + 3 < bytes; i += 4)
    {
      buffer[i] = buffer[i + 1] = buffer[i + 2] = (byte) 0xF0;
      buffer[i + 3] = (byte) 0xFF;
    }
    float pixelsPerUnit = Math.abs(mvpMatrix[0]) * width / 2;
    for (List<float[]> stroke : mPanels.get(panel))
    {
      float[] previous = null;
      for (float[] p : stroke)
      {
        float px = (mvpMatrix[0] * p[0] + mvpMatrix[4] * p[1] + mvpMatrix[12] + 1) / 2 * width;
        float py = (1 - (mvpMatrix[1] * p[0] + mvpMatrix[5] * p[1] + mvpMatrix[13])) / 2 * height;
        float radius = Math.max(0.75f, kBrushRadius * p[2] * pixelsPerUnit);
        float[] here = { px, py };
        float[] from = (previous == null) ? here : previous;
        int steps = (int) Math.ceil(Math.hypot(px - from[0], py - from[1]) * 2);
        for (int s = 0; s <= steps; ++s)
        {
          float t = (steps == 0) ? 1 : (float) s / steps;
          disc(from[0] + (px - from[0]) * t, from[1] + (py - from[1]) * t, radius, width, height, buffer, bytes);
        }
        previous = here;
      }
    }
    return bytes;
  }

  private static void disc(float cx, float cy, float radius, int width, int height, byte[] buffer, int bytes)
  {
    for (int y = (int) Math.max(0, Math.floor(cy - radius)); y <= Math.min(height - 1, cy + radius); ++y)
    {
      for (int x = (int) Math.max(0, Math.floor(cx - radius)); x <= Math.min(width - 1, cx + radius); ++x)
      {
        int i = (y * width + x) * 4;
        if ((x + 0.5f - cx) * (x + 0.5f - cx) + (y + 0.5f - cy) * (y + 0.5f - cy) <= radius * radius && i + 3 < bytes)
        {
          buffer[i] = buffer[i + 1] = buffer[i + 2] = (byte) 0x20;
        }
      }
    }
  }
}
