/*
 * Shows one panel's thumbnail in a timeline cell, under a frame overlay that is picked by the
 * cell's state and the current theme. Thumbnail drawables live in one static, lock-guarded cache
 * keyed by position and shared by all cells. Each cell registers itself with the main GL view on
 * layout and unregisters on detach; detaching also stops its updates. scheduleUpdate gathers
 * requests on a timer thread and passes them to the renderer. A cell's updateThumbnail either
 * reapplies a cached drawable or builds one from native RGBA pixels, then posts the cache write
 * and display to the view's thread.
 */
package galbeto.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import galbeto.BoomGoggles.R;
import galbeto.animation.nativeCore.PFM_Project;
import galbeto.animation.nativeCore.PFM_ThumbnailManager;

public class TimelineCellView extends ViewGroup implements GLSurfaceViewImpl.SubviewInterface {
	ImageView mImageView;
	/**
	 * Display size of a cell: initView copies the rendered size into these fields, and onMeasure
	 * reports ITEM_WIDTH as the width.
	 */
	public static int ITEM_WIDTH = 1;
	public static int ITEM_HEIGHT = 1;
	public int currentState = DEFAULT;

	/**
	 * Pixel size of the thumbnails the native manager renders; updateThumbnail sizes its buffer as
	 * width × height × 4, so 80 × 60 gives 19200 bytes.
	 */
	static public int RENDERED_ITEM_WIDTH;
    	static public int RENDERED_ITEM_HEIGHT;
	
	public boolean mAttached = true;

	public final static int CURRENT = 1;
    	public final static int DEFAULT = 3;
    	public final static int UNUSED = 2;
    	public final static int CURRENT_LEFT = 4;
   	public final static int CURRENT_RIGHT = 5;
	/**
	 * Panel index this cell shows and the key of its cache entry; it is -1 until setPosition is
	 * called.
	 */
	private long mPosition = -1;
    	/**
    	 * Right edge from the last onLayout; while it is still -1 the cell has not been laid out,
    	 * and updateThumbnail does nothing.
    	 */
    	public int mRight = -1;
    	public int mCurrentTheme = -1;

    	public static Timer mThumbnailTimer;
	
	static public long mLastUpdate = -1; //The last update time.
	static public long mLastCacheChange = -1; //The last time the cache was modified.
	
	static public void updateThumbnails() {
		// Requests during playback or before the renderer's first draw are dropped, not deferred.
		if (AnimationishActivity.isPlaybackOn)
        		return;	
			
	    	if (AnimationishActivity.mMainGLView == null ||
	    		AnimationishActivity.mMainGLView.mRenderer == null ||
	    		AnimationishActivity.mMainGLView.mRenderer.mFirstDrawDone == false) {
	    		return;
	    	}
	    	mLastUpdate = mLastCacheChange;
		
		// queueEvent hands the work to the GL view, so the renderer's update runs on its rendering
		// thread and not on the timer thread.
		AnimationishActivity.mMainGLView.queueEvent(new Runnable() {
			public void run() {
				AnimationishActivity.mMainGLView.mRenderer.updateThumbnails();
			}
		});
	}
        
        // Restarts a 50 ms timer so that bursts of requests lead to a single update.
        static public void scheduleUpdate()
	{
            	if (mThumbnailTimer != null) 
		{
                	mThumbnailTimer.cancel();
                	mThumbnailTimer.purge();
            	}
            	// A cancelled Timer cannot schedule again, so each call makes a new one, and the
            	// task runs on that timer's own thread.
            	mThumbnailTimer = new Timer();
            	mThumbnailTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateThumbnails();
                }
            	}, 50);	
	}
	
	/**
	 * Maps a position, boxed as a Long, to its thumbnail drawable; every access locks the map
	 * because it is read and written from more than one thread.
	 */
	private static TreeMap sBitmapCache = new TreeMap();
	public static void clearCache() {
		synchronized(sBitmapCache) {
			sBitmapCache.clear();
	    		mLastCacheChange = SystemClock.elapsedRealtime();
		}
       }
	public static void clearCurrentFrame() {
		// Positions and panel indices share one key space, so this invalidates only the current
		// panel's cell.
		long panel = PFM_Project.instance().getCurrentPanel();
		synchronized(sBitmapCache) {
			sBitmapCache.remove(panel);
	    	mLastCacheChange = SystemClock.elapsedRealtime();
		}
    }
	
	public TimelineCellView(Context context) {
		super(context);
	}
	
	public void setPosition(long pos) {
		mPosition = pos;
		synchronized(sBitmapCache) {
			// With no cached drawable the current background stays as it is; the getBackground
			// check avoids resetting the same drawable.
			if (mImageView!= null && sBitmapCache.containsKey(mPosition)) {
				BitmapDrawable bd = (BitmapDrawable)sBitmapCache.get(mPosition);
	        	if (mImageView.getBackground() != bd) {
	        		mImageView.setBackgroundDrawable(bd);			
                }
			}
		}
	}
	
	public void onDetachedFromWindow() {
		mAttached = false;
		AnimationishActivity.mMainGLView.removeSubview(mPosition);
		super.onDetachedFromWindow();
	}
	public void reuseView() {
	  	mImageView.setVisibility(View.VISIBLE);
    	}
   	public void onAttachedToWindow() {
		mAttached = true;
		super.onAttachedToWindow();
	}
	public long position() {
        	return mPosition;
    	}
	
	protected void onLayout (boolean changed, int l, int t, int r, int b) {
        	if (AnimationishActivity.mMainGLView != null) {
        	    // Registration repeats on every layout under the current position, so a reused
        	    // cell is found under its new one.
        	    AnimationishActivity.mMainGLView.addSubview(mPosition, this);
        	}
        	mRight = r;
        	int childCount = this.getChildCount();
        	for(int i = 0; i < childCount; i++) {
        		View v = this.getChildAt(i);
        		// Coordinates are relative to this view, so children get width r − l and height b
        		// − t.
        		v.layout(0, 0, r - l, b - t);
    		}
	}
	
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(ITEM_WIDTH, MeasureSpec.getSize(heightMeasureSpec));
	}
	
	public void initView(Context context, TimelineCtrl ctrl) {
		if (mImageView != null) {
	  		removeView(mImageView);
    	}
		ITEM_WIDTH = RENDERED_ITEM_WIDTH;
		ITEM_HEIGHT = RENDERED_ITEM_HEIGHT;
		mImageView = null;
	  	ImageView iv = new ImageView(context);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	  	iv.setLayoutParams(lp);
	  	// -1 matches no state, so the first setFrame always loads an overlay.
	  	currentState = -1;
	    	mAttached = true;
	  	// The background holds the placeholder and later the thumbnail; the image is the frame
	  	// overlay drawn over it and stretched by FIT_XY.
	  	iv.setBackgroundResource(R.drawable.timelinecell);
	  	iv.setImageResource(ThemeSwitcher.getTimelineFrame());
	  	iv.setScaleType(ImageView.ScaleType.FIT_XY);
	  	
    		this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	  	this.addView(iv);
	  	mImageView = iv;
	}
	
	public static TimelineCellView createCell(Context context, TimelineCtrl ctrl) {
        	TimelineCellView ret = new TimelineCellView(context);
        	ret.initView(context, ctrl);
        	return ret;
    }
	
    public void setFrame(int frameState) {
      	// Any state other than the four named ones, DEFAULT included, gets the plain frame.
      	if (frameState != currentState || mCurrentTheme != ThemeSwitcher.currentTheme()) {
      	    mCurrentTheme = ThemeSwitcher.currentTheme();
            	currentState = frameState;
            	if (frameState == CURRENT) {
                	 mImageView.setImageResource(ThemeSwitcher.getTimelineSelectedFrame());
            	}
			else if (frameState == CURRENT_LEFT) {
                	mImageView.setImageResource(ThemeSwitcher.getTimelineSelectedLeftFrame());
                }
            else if (frameState == CURRENT_RIGHT) {
                	mImageView.setImageResource(ThemeSwitcher.getTimelineSelectedRightFrame());
                }
            	else if (frameState == UNUSED) {
        		mImageView.setImageResource(ThemeSwitcher.getTimelineUnusedFrame());
        		}
            	else {
                	mImageView.setImageResource(ThemeSwitcher.getTimelineFrame());
            	}
        }
    }
	
    public boolean thumbnailIsValid()
	{
		synchronized (sBitmapCache) {
			return sBitmapCache.containsKey(mPosition);
		}
	}
	
    public void updateThumbnail() {
        if (!mAttached)
        	return;
			if(mRight < 0)
             	return;
			if (thumbnailIsValid()) {
				AnimationishActivity.mMainGLView.post(new Runnable() {
					public void run() {
						setPosition(mPosition);
					}
				});
			} else {
			Log.i("Timeline", "update thumbnail for " + mPosition + " right: " + mRight);
			final long position = mPosition;
			if (mImageView == null)
				return;
			
				byte pixels[] = new byte[RENDERED_ITEM_HEIGHT * RENDERED_ITEM_WIDTH * 4];
				// Pixels arrive as four bytes each, in R, G, B, A order.
				PFM_ThumbnailManager.instance().thumbnailForPanel((int)position, pixels, pixels.length);
			// Convert the RGBA bytes into ARGB colors.
			int intColors[] = new int[pixels.length/4];
			for (int i = 0; i < intColors.length; i++) {
				int a = (pixels[i * 4 + 3]);
				int r = (pixels[i * 4]);
				int g = (pixels[i * 4 + 1]);
				int b = (pixels[i * 4 + 2]);
				// Java bytes are signed, so each one is masked with 0xff; without the mask 0xFF
				// would sign-extend and fill the other channels. For example, R 0x10, G 0x20, B
				// 0x30, A 0xFF packs to 0xFF102030.
				intColors[i] = (a & 0xff) << 24 
					| (r & 0xff) << 16
					| (g & 0xff) << 8
					| (b & 0xff);
			}
			Bitmap rendered = Bitmap.createBitmap(intColors, RENDERED_ITEM_WIDTH, RENDERED_ITEM_HEIGHT, Bitmap.Config.ARGB_8888);
			Bitmap thumbnail = rendered;
			// A scaled copy is made only when the display size differs from the rendered size, and
			// the unscaled bitmap is then recycled.
			if (RENDERED_ITEM_WIDTH != ITEM_WIDTH || RENDERED_ITEM_HEIGHT != ITEM_HEIGHT) {
				thumbnail = Bitmap.createScaledBitmap(rendered, ITEM_WIDTH, ITEM_HEIGHT, true);
				rendered.recycle();
			}
			if (thumbnail != null) {
				final BitmapDrawable bd = new BitmapDrawable(getResources(), thumbnail);
				final ImageView imageView = mImageView;
				AnimationishActivity.mMainGLView.post(new Runnable() {
					public void run()
					{
						synchronized (sBitmapCache) {
							sBitmapCache.remove(position);	
							sBitmapCache.put(position, bd);
						}
						
						// The cell may have moved to another position meanwhile; the drawable is
						// still cached under the old position but shown only if it matches.
						if (mPosition == position)
							imageView.setBackgroundDrawable(bd);
					}
				});
            }
		}
    }
}
