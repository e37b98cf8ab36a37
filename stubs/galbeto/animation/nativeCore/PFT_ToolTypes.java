/*
 * Stand-in for the native engine's SWIG binding (the engine is a renderer and is not rebuilt here).
 * The types that the tool manager and its callbacks share; both implement this, so EventContext
 * resolves unqualified inside a callback subclass.
 */
package galbeto.animation.nativeCore;

public interface PFT_ToolTypes
{
  enum EventContext { DRAWING_VIEW }
}
