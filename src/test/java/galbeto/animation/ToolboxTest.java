/*
 * Checks the toolbox dialog, which opens from a touch on its button and sets the tool manager's
 * current tool and draw-behind state. Each tool click closes the toolbox, so every pick opens it
 * again. The paint bucket stays locked until a recorded purchase of the paint item, and a toolbox
 * restored after recreation must still work.
 */
package galbeto.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import galbeto.BoomGoggles.R;
import galbeto.animation.nativeCore.PFT_ToolManager.DrawBehindState;
import galbeto.animation.nativeCore.PFT_ToolManager.ToolId;

public class ToolboxTest extends AppTestCase
{
  private ToolboxDialogFragment openToolbox() throws Exception
  {
    View button = activity.findViewById(R.id.toolboxButton);
    long t = nextTime(1000);
    // The button gets its own down and up at local point (20, 10), 50 ms apart, as a plain tap.
    button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 10, 0));
    button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 10, 0));
    waitUntil(() -> activity.getFragmentManager().findFragmentByTag("toolbox") != null);
    return (ToolboxDialogFragment) activity.getFragmentManager().findFragmentByTag("toolbox");
  }

  private void click(ToolboxDialogFragment toolbox, int id) throws Exception
  {
    toolbox.getView().findViewById(id).performClick();
    waitUntil(() -> true);
  }

  @Test
  public void toolboxOpensBesideTheTouchAndPicksTools() throws Exception
  {
    ToolboxDialogFragment toolbox = openToolbox();
    int[] at = new int[2];
    activity.findViewById(R.id.toolboxButton).getLocationOnScreen(at);
    Point screen = new Point();
    activity.getWindowManager().getDefaultDisplay().getSize(screen);
    WindowManager.LayoutParams p = toolbox.getDialog().getWindow().getAttributes();
    // The window offset is measured from the screen centre and shifted by half the toolbox width,
    // so the dialog sits beside the touch. Example: button at (0, 100) on a 480 x 800 screen with
    // a 200 px toolbox gives x = 0 + 20 - 240 + 100 = -120 and y = 100 + 10 - 400 = -290.
    assertEquals(at[0] + 20 - screen.x / 2 + toolbox.getView().getMeasuredWidth() / 2, p.x);
    assertEquals(at[1] + 10 - screen.y / 2, p.y);

    click(toolbox, R.id.toolbarEraser);
    assertEquals(ToolId.ERASER, AnimationishActivity.mToolManager.currentTool());
    // Picking a tool also dismisses the toolbox.
    assertNull(activity.getFragmentManager().findFragmentByTag("toolbox"));
    click(openToolbox(), R.id.toolbarBrushTool);
    assertEquals(ToolId.BRUSH, AnimationishActivity.mToolManager.currentTool());
    assertNull(activity.getFragmentManager().findFragmentByTag("toolbox"));
  }

  @Test
  public void aToolboxRestoredByTheSystemStillPicksTools() throws Exception
  {
    AnimationishActivity.mToolManager.setCurrentTool(ToolId.BRUSH);
    openToolbox();
    recreate();
    // The toolbox is looked up again after the restart, because the reference from before recreate
    // belongs to the old activity.
    click((ToolboxDialogFragment) activity.getFragmentManager().findFragmentByTag("toolbox"), R.id.toolbarEraser);
    assertEquals(ToolId.ERASER, AnimationishActivity.mToolManager.currentTool());
    assertNull(activity.getFragmentManager().findFragmentByTag("toolbox"));
  }

  @Test
  public void drawBehindFlipsBothWays() throws Exception
  {
    AnimationishActivity.mToolManager.setDrawBehindState(DrawBehindState.NO);
    ToolboxDialogFragment toolbox = openToolbox();
    View drawBehind = toolbox.getView().findViewById(R.id.toolbarDrawBehind);
    assertTrue(shows(drawBehind.getBackground(), R.drawable.drawbehind));
    // Unlike the tool buttons, the toolbox stays open here, so the same view is checked again
    // after each flip.
    click(toolbox, R.id.toolbarDrawBehind);
    assertEquals(DrawBehindState.YES, AnimationishActivity.mToolManager.drawBehind());
    assertTrue(shows(drawBehind.getBackground(), R.drawable.drawbehind_selected));
    click(toolbox, R.id.toolbarDrawBehind);
    assertEquals(DrawBehindState.NO, AnimationishActivity.mToolManager.drawBehind());
    assertTrue(shows(drawBehind.getBackground(), R.drawable.drawbehind));
  }

  @Test
  public void paintStaysLockedUntilBought() throws Exception
  {
    AnimationishActivity.mToolManager.setCurrentTool(ToolId.BRUSH);
    ToolboxDialogFragment toolbox = openToolbox();
    assertTrue(shows(toolbox.getView().findViewById(R.id.toolbarPaintBucket).getBackground(), R.drawable.paintbucket_selector_locked));
    click(toolbox, R.id.toolbarPaintBucket);
    AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(buy.isShowing());
    // Confirming the purchase dialog alone grants no paint, and the tool stays on the brush.
    buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitUntil(() -> true);
    assertFalse(activity.mTokens.hasPaint());
    assertEquals(ToolId.BRUSH, AnimationishActivity.mToolManager.currentTool());
    // Clicking the locked bucket again still does not switch tools.
    click(openToolbox(), R.id.toolbarPaintBucket);
    assertEquals(ToolId.BRUSH, AnimationishActivity.mToolManager.currentTool());

    // Recording the purchase unlocks the bucket, and its next click selects the paint tool.
    activity.mTokens.recordPurchase(Tokens.kPaintSku);
    toolbox = openToolbox();
    assertFalse(shows(toolbox.getView().findViewById(R.id.toolbarPaintBucket).getBackground(), R.drawable.paintbucket_selector_locked));
    click(toolbox, R.id.toolbarPaintBucket);
    assertEquals(ToolId.PAINT, AnimationishActivity.mToolManager.currentTool());
  }
}
