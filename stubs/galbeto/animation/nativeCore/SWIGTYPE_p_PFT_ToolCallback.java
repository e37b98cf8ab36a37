/*
 * Stand-in for the native engine's SWIG binding (the engine is a renderer and is not rebuilt here):
 * an opaque pointer to a tool callback.
 */
package galbeto.animation.nativeCore;

public class SWIGTYPE_p_PFT_ToolCallback
{
  private final long swigCPtr;

  protected SWIGTYPE_p_PFT_ToolCallback(long cPtr, boolean futureUse)
  {
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SWIGTYPE_p_PFT_ToolCallback obj)
  {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
