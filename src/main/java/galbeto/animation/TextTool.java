/*
 * A tool callback for the native tool manager that returns true for every pointer event and logs
 * only pointer-down coordinates. registerToManager wraps this object's native pointer in
 * mySwigWrapper and passes it to the manager through setTextTool.
 */
package galbeto.animation;

import android.util.Log;

import galbeto.animation.nativeCore.PFT_ToolCallback;
import galbeto.animation.nativeCore.PFT_ToolManager;
import galbeto.animation.nativeCore.SWIGTYPE_p_PFT_ToolCallback;

public class TextTool extends PFT_ToolCallback
{
	 
	public boolean pointerDown(EventContext context, float x, float y)
	{
		Log.i("BoomGoggles", "textTool event down: "+x+","+y);
		return true;
	}
	
	public boolean pointerMove(EventContext context, float x, float y)
	{
		return true;
	}
	
	@Override
	public boolean pointerUp(EventContext context)
	{
		return true;
	}
	
	public class mySwigWrapper extends SWIGTYPE_p_PFT_ToolCallback {
		mySwigWrapper(long cptr)
		{
			super(cptr, false);
		}	    
	}
	
	void registerToManager(PFT_ToolManager manager)
	{
		// getCPtr(this) yields the native pointer behind this callback object, which the wrapper
		// carries to setTextTool.
		manager.setTextTool(new mySwigWrapper(PFT_ToolCallback.getCPtr(this)));
	}
}
