/*
 * Holds static theme state. sCurrentTheme picks one of six themes, and sThemeMapping turns that
 * theme into a style index 0, 1 or 2 (wood, metal, stone) used to pick drawables. Every getter and
 * apply method indexes a three-entry array with sThemeMapping[sCurrentTheme]; applyCurrentThemeTo
 * also uses sCurrentTheme directly for the six main frames. After initStyleMapping, the
 * styleMapping resource needs at least kNumThemes entries, each from 0 to 2, or lookups throw
 * ArrayIndexOutOfBoundsException.
 */
package galbeto.animation;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import galbeto.BoomGoggles.R;

public class ThemeSwitcher 
{
    /**
     * Must match the six theme constants and the six main frame drawables in applyCurrentThemeTo.
     */
    public static final int kNumThemes        = 6;
    public static final int kUseCurrent       = -1;
    
    public static final int kTheme0           = 0;
    public static final int kTheme1           = 1;
    public static final int kTheme2           = 2;
    public static final int kTheme3           = 3;
    public static final int kTheme4           = 4;
    public static final int kTheme5           = 5;
    
    /**
     * Worked example with this default: sCurrentTheme 1 maps to style 2, so the stone drawables
     * are chosen, while themes 0, 4 and 5 map to wood.
     */
    public static int[] sThemeMapping        = new int[]{kTheme0, kTheme2, kTheme1, kTheme1, kTheme0, kTheme0}; //style mapping (read from a xml) {wood, metal, stone}
    public static int   sCurrentTheme        = kTheme0;
    
    /**
     * Call this before any theme is applied for the resource mapping to take effect; the array's
     * length and values are not checked.
     */
    public static void initStyleMapping(Context context)
    {
        sThemeMapping = context.getResources().getIntArray(R.array.styleMapping);    	
    }
    
    /**
     * Returns false only when theme already equals sCurrentTheme, and true otherwise. Only values
     * from 0 to kNumThemes - 1 are stored.
     */
    public static boolean setCurrentTheme (int theme)
    {
        if (theme == sCurrentTheme)
            return false;
        
        if (theme >= 0 && theme < kNumThemes)
            sCurrentTheme = theme;
        return true;
    }
    
    public static int currentTheme()
    {
        return sCurrentTheme;
    }
    
    /**
     * A null view is ignored. large selects the large wood and stone backgrounds; the metal style
     * uses the same drawable at both sizes.
     */
    public static void applyBackgroundTo(View v, boolean large)
    {    	
    	if (v != null)
    	{
    		int resourcesArrayLarge[] = {
        			R.drawable.wood_large_boxesbg,
        			R.drawable.metal_boxesbg,
        			R.drawable.stone_large_boxesbg
        		};
        		
        	int resourcesArray[] = {
        			R.drawable.wood_boxesbg,
        			R.drawable.metal_boxesbg,
        			R.drawable.stone_boxesbg
        		};
        
        	if (large)
        		v.setBackgroundResource(resourcesArrayLarge[sThemeMapping[sCurrentTheme]]);
        	else
        		v.setBackgroundResource(resourcesArray[sThemeMapping[sCurrentTheme]]);
    	}
    }
    
    /**
     * Sets the main frame by theme and the timeline and library backgrounds by style, then
     * notifies mTimeline, so the activity's views and timeline must already exist. Example: theme
     * 3 with the default mapping shows theme3_mainframe with the metal timeline background.
     */
    public static void applyCurrentThemeTo (AnimationishActivity activity) 
    {
        int resourcesArray[] = {
                R.drawable.theme0_mainframe,
                R.drawable.theme1_mainframe,
                R.drawable.theme2_mainframe,
                R.drawable.theme3_mainframe,
                R.drawable.theme4_mainframe,
                R.drawable.theme5_mainframe
        };
    	
    	((ImageView)activity.findViewById(R.id.fullframeview)).setImageResource(resourcesArray[sCurrentTheme]);
    	
        int resourcesArrayBackgroundTimeline[] = {
        		R.drawable.wood_timelinebg,
        		R.drawable.metal_timelinebg,
        		R.drawable.stone_timelinebg,
        	};
    	
    	activity.findViewById(R.id.timelineLayout).setBackgroundResource(resourcesArrayBackgroundTimeline[sThemeMapping[sCurrentTheme]]);
    	
    	ThemeSwitcher.applyBackgroundTo(activity.findViewById(R.id.libraryFrameLayout), true);
    	
    	activity.mTimeline.onThemeChanged();
    }
    
    /**
     * These timeline getters only return a drawable id for the current style; callers apply it
     * themselves.
     */
    public static int getTimelineFrame()
    {
    	int resourcesArray[] = { R.drawable.timeline_frame_transparent,
    			R.drawable.metallic_timeline_frame_transparent,
    			R.drawable.stone_timeline_frame_transparent};
    	
    	return resourcesArray[sThemeMapping[sCurrentTheme]];
    }
    
    public static int getTimelineUnusedFrame()
    {
    	int resourcesArray[] = { R.drawable.timeline_frame_transparent_unused,
    			R.drawable.metallic_timeline_frame_transparent_unused,
    			R.drawable.stone_timeline_frame_transparent_selected_unused};
    	
    	return resourcesArray[sThemeMapping[sCurrentTheme]];
    }
    
    public static int getTimelineSelectedFrame()
    {
    	int resourcesArray[] = { R.drawable.timeline_frame_transparent_selected,
    			R.drawable.metallic_timeline_frame_transparent_selected,
    			R.drawable.stone_timeline_frame_transparent_selected};
    	
    	return resourcesArray[sThemeMapping[sCurrentTheme]];
    }
    
    public static int getTimelineSelectedRightFrame()
    {
    	int resourcesArray[] = { R.drawable.timeline_frame_transparent_selected_right,
    			R.drawable.metallic_timeline_frame_transparent_selected_right,
    			R.drawable.stone_timeline_frame_transparent_selected_right};
    	
    	return resourcesArray[sThemeMapping[sCurrentTheme]];
    }
    
    public static int getTimelineSelectedLeftFrame()
    {
    	int resourcesArray[] = { R.drawable.timeline_frame_transparent_selected_left,
    			R.drawable.metallic_timeline_frame_transparent_selected_left,
    			R.drawable.stone_timeline_frame_transparent_selected_left};
    	
    	return resourcesArray[sThemeMapping[sCurrentTheme]];
    }
    
    /**
     * selected switches to the highlighted color item variant of the same style.
     */
    public static int getColoritem(boolean selected)
    {
    	int resourcesArray[] = { R.drawable.coloritem_wood,
    			R.drawable.coloritem_metal,
    			R.drawable.coloritem_stone};
    	
    	int resourcesArraySelected[] = { R.drawable.coloritem_wood_selected,
    			R.drawable.coloritem_metal_selected,
    			R.drawable.coloritem_stone_selected};
    	
    	return selected ? resourcesArraySelected[sThemeMapping[sCurrentTheme]] : resourcesArray[sThemeMapping[sCurrentTheme]];
    }
    
    /**
     * Project gallery frames use the same lookup; style 0 yields the wood frame.
     */
    public static int getProjectGalleryFrame()
    {
        int resourcesArrayBackground[] = {
        		R.drawable.dashboard_frame_wood,
        		R.drawable.dashboard_frame_metal,
        		R.drawable.dashboard_frame_stone
        	};
        
        return resourcesArrayBackground[sThemeMapping[sCurrentTheme]];
    }
    
    public static int getProjectGallerySelectedFrame()
    {
        int resourcesArrayBackgroundSelected[] = {
        		R.drawable.dashboard_frame_wood_selected,
        		R.drawable.dashboard_frame_metal_selected,
        		R.drawable.dashboard_frame_stone_selected
        	};
        
        return resourcesArrayBackgroundSelected[sThemeMapping[sCurrentTheme]];
    }
}
