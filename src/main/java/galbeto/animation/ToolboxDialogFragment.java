/*
 * Shows a frameless toolbox dialog where the user picks brush, eraser or paint bucket and toggles
 * drawing behind, each by setting state on the activity's shared tool manager. show stores a
 * screen point, and onStart measures the content and moves the window so the palette sits beside
 * that point. Choosing a tool dismisses the dialog, notifies the responder and hides the library.
 * The paint bucket opens a purchase prompt instead when paint is neither owned nor still
 * available.
 */
package galbeto.animation;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import galbeto.BoomGoggles.R;
import galbeto.animation.nativeCore.PFT_ToolManager.DrawBehindState;
import galbeto.animation.nativeCore.PFT_ToolManager.ToolId;

public class ToolboxDialogFragment extends DialogFragment {
	protected ToolboxDialogResponder mResponder;
	/**
	 * Screen point, x then y, that show stores so that onStart can place the palette beside it.
	 */
	private int[] mPalettePosition = new int[2];
	
	static ToolboxDialogFragment newInstance(ToolboxDialogResponder responder) {
		ToolboxDialogFragment f = new ToolboxDialogFragment();
		// Held only in a field, so a toolbox that the system restores answers to its activity.
		f.mResponder = responder;
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mResponder == null)
			mResponder = (ToolboxDialogResponder) getActivity();
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.toolbar, container, false);
		// Touching outside dismisses the dialog without calling the responder.
		getDialog().setCanceledOnTouchOutside(true);
		ThemeSwitcher.applyBackgroundTo(v.findViewById(R.id.toolboxLayout), true);
		
		Button brushButton = (Button) v.findViewById(R.id.toolbarBrushTool);
		Button eraserButton = (Button) v.findViewById(R.id.toolbarEraser);
		Button paintButton = (Button) v.findViewById(R.id.toolbarPaintBucket);
		final ImageButton drawBehind = (ImageButton) v.findViewById(R.id.toolbarDrawBehind);
		// Any state other than YES shows as off, and tapping from such a state turns it on.
		if(AnimationishActivity.mToolManager.drawBehind() != DrawBehindState.YES)
			drawBehind.setBackgroundResource(R.drawable.drawbehind);
		else
			drawBehind.setBackgroundResource(R.drawable.drawbehind_selected);
		drawBehind.setOnClickListener(new View.OnClickListener()  {
			public void onClick(View v)
			{
				if (AnimationishActivity.mToolManager.drawBehind() == DrawBehindState.YES) {
					AnimationishActivity.mToolManager.setDrawBehindState(DrawBehindState.NO);
					drawBehind.setBackgroundResource(R.drawable.drawbehind);
				} else {
					AnimationishActivity.mToolManager.setDrawBehindState(DrawBehindState.YES);
					drawBehind.setBackgroundResource(R.drawable.drawbehind_selected);
				}
			}
		});
		
		brushButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                AnimationishActivity.mToolManager.setCurrentTool(ToolId.BRUSH);
                hideToolbox();
                AnimationishActivity.sActivity.hideLibraryIfVisible();
            }
        });
        
        eraserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnimationishActivity.mToolManager.setCurrentTool(ToolId.ERASER);
                hideToolbox();
                AnimationishActivity.sActivity.hideLibraryIfVisible();
            }
        });
        
        paintButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				// The toolbox closes either way, even when the tap only opens the purchase prompt.
				if (!AnimationishActivity.sActivity.mTokens.hasPaint() && !AnimationishActivity.sActivity.mTokens.isPaintStillAvailable()) {
					AnimationishActivity.sActivity.popupBuyDialog("bg2_feature_paint");
				} else {
					AnimationishActivity.mToolManager.setCurrentTool(ToolId.PAINT);
				}

                hideToolbox();
				AnimationishActivity.sActivity.hideLibraryIfVisible();
			}
		});
        
		// Uses the same condition as the click handler, shown with the locked artwork.
		if (!AnimationishActivity.sActivity.mTokens.hasPaint() &&
                !AnimationishActivity.sActivity.mTokens.isPaintStillAvailable()) {
            paintButton.setBackgroundResource(R.drawable.paintbucket_selector_locked);
        }
		
		return v;
	}
	
	public void hideToolbox() {
        this.dismiss();
        // Dismisses first, then tells the responder; mResponder must be set by this point.
        mResponder.onToolboxDone();
	}
	
	public void onStart()
	{
		// Runs before super.onStart so the window already has its position when the dialog is
		// shown.
		setPalettePosition();
	    super.onStart();
	}
	
	private void setPalettePosition()
	{
		WindowManager wm = (WindowManager) AnimationishActivity.sActivity.getSystemService(Context.WINDOW_SERVICE);
		Point screenSize = new Point();
		wm.getDefaultDisplay().getSize(screenSize);
		
		View dialogView = getView();
		// UNSPECIFIED specs let the content report its natural width before the window is laid
		// out.
		int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		dialogView.measure(width, height);
		int paletteWidth = dialogView.getMeasuredWidth();
		
		Window w = getDialog().getWindow();
		WindowManager.LayoutParams p = w.getAttributes();
		// p.x and p.y are offsets from the screen centre. Example: on a screen 1280 wide, a tap at
		// x 1000 with a palette 200 wide gives 1000 − 640 = 360, minus 100 is 260, so the right
		// edge lands on the tap. A tap at 200 gives −440 + 100 = −340, so the left edge lands
		// there.
		p.x = mPalettePosition[0] - screenSize.x/2;
		
		if(p.x < 0)
			p.x += paletteWidth/2;
		else
			p.x -= paletteWidth/2;
		
		// Vertically the palette is centred on the point, with no half-height shift.
		p.y = mPalettePosition[1] - screenSize.y/2;
		getDialog().getWindow().setAttributes(p);
	}

	public interface ToolboxDialogResponder {
		void onToolboxDone();
	}
	
	public void show(FragmentManager manager, String s, int x, int y)
	{
		// Stored before super.show so that onStart can read them.
		mPalettePosition[0] = x;
		mPalettePosition[1] = y;
		super.show(manager, s);
	}
}
