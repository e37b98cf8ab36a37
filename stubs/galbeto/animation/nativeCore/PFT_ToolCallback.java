/*
 * Stand-in for the native engine's SWIG binding (the engine is a renderer and is not rebuilt here):
 * a tool callback that Java code extends. Its pointer leads back to the Java object for as long as
 * that object is referenced elsewhere, as with the native director.
 */
package galbeto.animation.nativeCore;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class PFT_ToolCallback implements PFT_ToolTypes
{
  private static final Map<Long, WeakReference<PFT_ToolCallback>> sObjects = new HashMap<Long, WeakReference<PFT_ToolCallback>>();
  private static long sNextPtr = 1;
  private final long swigCPtr;

  public PFT_ToolCallback()
  {
    synchronized (sObjects)
    {
      swigCPtr = sNextPtr++;
      sObjects.put(swigCPtr, new WeakReference<PFT_ToolCallback>(this));
    }
  }

  public static long getCPtr(PFT_ToolCallback obj)
  {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  static PFT_ToolCallback fromCPtr(long cPtr)
  {
    synchronized (sObjects)
    {
      WeakReference<PFT_ToolCallback> ref = sObjects.get(cPtr);
      return (ref == null) ? null : ref.get();
    }
  }

  public boolean pointerDown(EventContext context, float x, float y)
  {
    return false;
  }

  public boolean pointerMove(EventContext context, float x, float y)
  {
    return false;
  }

  public boolean pointerUp(EventContext context)
  {
    return false;
  }
}
