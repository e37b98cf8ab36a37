/*
 * Checks that touches on the main drawing view reach the right tool, panel and view transform.
 * Each test first picks a tool through the static tool manager and a panel, then replays strokes
 * or raw touches and reads the result back. The result is read as counts of dark pixels from a
 * rendered panel, as log lines, or as the event handler's scale and offset fields. Tests that
 * compare counts take a baseline first, because a panel may already hold ink before the test
 * draws.
 */
package galbeto.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import galbeto.BoomGoggles.R;
import galbeto.animation.nativeCore.PFT_ToolManager.ToolId;

public class DrawingTest extends AppTestCase
{
  @Test
  public void strokeDrawsOnTheCurrentPanelOnly() throws Exception
  {
    AnimationishActivity.mToolManager.setCurrentTool(ToolId.BRUSH);
    selectPanel(1);
    // Baseline for panel 0, taken before the stroke, so the final check shows that drawing on
    // panel 1 leaves every other panel's pixels alone.
    int elsewhere = darkCount(render(0));
    stroke(60, 200, 260, 220, MotionEvent.TOOL_TYPE_FINGER, 1);
    byte[] panel = render(1);
    // Both ends and the middle of the stroke are sampled; (160, 210) is the midpoint of (60, 200)
    // and (260, 220).
    assertTrue(darkUnder(panel, 60, 200));
    assertTrue(darkUnder(panel, 160, 210));
    assertTrue(darkUnder(panel, 260, 220));
    assertEquals(elsewhere, darkCount(render(0)));
  }

  @Test
  public void eraserTakesTheStrokeOut() throws Exception
  {
    AnimationishActivity.mToolManager.setCurrentTool(ToolId.BRUSH);
    selectPanel(2);
    stroke(60, 250, 260, 250, MotionEvent.TOOL_TYPE_FINGER, 1);
    assertTrue(darkUnder(render(2), 160, 250));
    AnimationishActivity.mToolManager.setCurrentTool(ToolId.ERASER);
    // The eraser stroke starts 10 px before and ends 10 px after the brush stroke, so the sampled
    // midpoint sits well inside the erased band.
    stroke(50, 250, 270, 250, MotionEvent.TOOL_TYPE_FINGER, 1);
    assertFalse(darkUnder(render(2), 160, 250));
  }

  @Test
  public void stylusPressureReachesTheBrush() throws Exception
  {
    AnimationishActivity.mToolManager.setCurrentTool(ToolId.BRUSH);
    selectPanel(4);
    int before = darkCount(render(4));
    // Both strokes use the same length and the same pressure of 0.2, so any difference in ink
    // comes from the tool type alone.
    stroke(60, 160, 260, 160, MotionEvent.TOOL_TYPE_FINGER, 0.2f);
    int finger = darkCount(render(4)) - before;
    stroke(60, 300, 260, 300, MotionEvent.TOOL_TYPE_STYLUS, 0.2f);
    // The panel keeps both strokes, so the stylus's share is the total minus the baseline minus
    // the finger's share.
    int stylus = darkCount(render(4)) - before - finger;
    // Example: if the finger stroke adds 1000 dark pixels, the stylus stroke must add between 1
    // and 749 (1000 * 3 / 4 = 750, strictly below), so light stylus pressure has to thin the line
    // without dropping it.
    assertTrue(stylus > 0 && stylus < finger * 3 / 4);
  }

  @Test
  public void stylusOnlyModeDropsFingers() throws Exception
  {
    AnimationishActivity.mToolManager.setCurrentTool(ToolId.BRUSH);
    selectPanel(6);
    // The first click turns stylus-only mode on; the click near the end turns it off again, so
    // both states are checked within one test.
    activity.findViewById(R.id.stylusButton).performClick();
    int before = darkCount(render(6));
    stroke(60, 180, 260, 180, MotionEvent.TOOL_TYPE_FINGER, 1);
    assertEquals(before, darkCount(render(6)));
    // Same path as the rejected finger stroke, so the new ink can only come from the stylus.
    stroke(60, 180, 260, 180, MotionEvent.TOOL_TYPE_STYLUS, 1);
    assertTrue(darkUnder(render(6), 260, 180));
    activity.findViewById(R.id.stylusButton).performClick();
    stroke(60, 280, 260, 280, MotionEvent.TOOL_TYPE_FINGER, 1);
    assertTrue(darkUnder(render(6), 260, 280));
  }

  @Test
  public void textToolGetsTheTouches() throws Exception
  {
    AnimationishActivity.mToolManager.setCurrentTool(ToolId.TEXT);
    selectPanel(5);
    int before = darkCount(render(5));
    stroke(100, 200, 150, 200, MotionEvent.TOOL_TYPE_FINGER, 1);
    float[] model = new float[2];
    // The log line holds model coordinates, not pixels, so the touch-down pixel (100, 200) is
    // converted the same way and the floats are compared as exact text.
    AnimationishActivity.mMainGLView.mRenderer.pixelToModel(100, 200, model);
    assertTrue(ShadowLog.getLogsForTag("BoomGoggles").stream().anyMatch(l -> l.msg.equals("textTool event down: " + model[0] + "," + model[1])));
    // The text tool takes the events without leaving ink on the panel.
    assertEquals(before, darkCount(render(5)));
  }

  @Test
  public void twoFingersPanAndPinchTheView() throws Exception
  {
    DrawingViewEventHandler handler = AnimationishActivity.mMainGLView.mEventHandler;
    long t = nextTime(1000);
    touch(MotionEvent.ACTION_DOWN, t, MotionEvent.TOOL_TYPE_FINGER, 1, new float[] { 100, 200 });
    // The OR puts pointer index 1 into the action. The second finger lands 600 ms after the first,
    // far more than the 150 ms gap that resets the view.
    touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 600, MotionEvent.TOOL_TYPE_FINGER, 1, new float[] { 100, 200 }, new float[] { 200, 200 });
    touch(MotionEvent.ACTION_MOVE, t + 620, MotionEvent.TOOL_TYPE_FINGER, 1, new float[] { 130, 230 }, new float[] { 230, 230 });
    assertEquals(1f, handler.mScaleFactor, 1e-4);
    // Both fingers moved by (30, 30), so the midpoint pans 30 px. The Y offset takes that as is,
    // and the X offset is the same distance multiplied by mAspect.
    assertEquals(30f, handler.mOffsetY, 1e-3);
    assertEquals(30f * DrawingViewEventHandler.mAspect, handler.mOffsetX, 1e-3);
    touch(MotionEvent.ACTION_MOVE, t + 640, MotionEvent.TOOL_TYPE_FINGER, 1, new float[] { 80, 230 }, new float[] { 280, 230 });
    // The scale is the current finger spread divided by the 100 px spread at pointer-down: 200
    // gives 2, 2 gives 0.02, and 320 gives 3.2.
    assertEquals(2f, handler.mScaleFactor, 1e-4);
    touch(MotionEvent.ACTION_MOVE, t + 660, MotionEvent.TOOL_TYPE_FINGER, 1, new float[] { 179, 230 }, new float[] { 181, 230 });
    assertEquals(0.02f, handler.mScaleFactor, 1e-4);
    touch(MotionEvent.ACTION_MOVE, t + 680, MotionEvent.TOOL_TYPE_FINGER, 1, new float[] { 0, 230 }, new float[] { 320, 230 });
    assertEquals(3.2f, handler.mScaleFactor, 1e-3);
    touch(MotionEvent.ACTION_MOVE, t + 700, MotionEvent.TOOL_TYPE_FINGER, 1, new float[] { 159.99f, 230 }, new float[] { 160.01f, 230 });
    // A spread of 0.02 px would give 0.0002, but the expected factor is 0.01, so the scale is held
    // at that floor.
    assertEquals(0.01f, handler.mScaleFactor, 1e-6);

    // The view transform and pixelToModel undo each other at any pan and zoom.
    float[] model = new float[2];
    float[] mvp = new float[16];
    float[] offsetscale = new float[3];
    handler.getOffsetsAndScale(offsetscale);
    AnimationishActivity.mMainGLView.mRenderer.pixelToModel(120, 240, model);
    GLRenderer.getMVPMatrix(mvp, 2 * DrawingViewEventHandler.mHalfWidth, 2 * DrawingViewEventHandler.mHalfHeight, offsetscale);
    // Model point to screen pixel: x goes through the matrix to clip space (-1..1), then +1 and
    // times the half width. The y line flips the sign, because pixel rows grow downward.
    assertEquals(120, (mvp[0] * model[0] + mvp[12] + 1) * DrawingViewEventHandler.mHalfWidth, 0.05);
    assertEquals(240, (1 - (mvp[5] * model[1] + mvp[13])) * DrawingViewEventHandler.mHalfHeight, 0.05);

    // Two downs within 150 ms reset the view.
    touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 720, MotionEvent.TOOL_TYPE_FINGER, 1, new float[] { 0, 230 }, new float[] { 320, 230 });
    touch(MotionEvent.ACTION_UP, t + 730, MotionEvent.TOOL_TYPE_FINGER, 1, new float[] { 0, 230 });
    touch(MotionEvent.ACTION_DOWN, t + 1000, MotionEvent.TOOL_TYPE_FINGER, 1, new float[] { 100, 200 });
    touch(MotionEvent.ACTION_UP, t + 1010, MotionEvent.TOOL_TYPE_FINGER, 1, new float[] { 100, 200 });
    // This down comes 100 ms after the one at t + 1000, so it resets the zoom of 0.01 and the pan
    // built up above.
    touch(MotionEvent.ACTION_DOWN, t + 1100, MotionEvent.TOOL_TYPE_FINGER, 1, new float[] { 100, 200 });
    assertEquals(1f, handler.mScaleFactor, 0);
    assertEquals(0f, handler.mOffsetX, 0);
  }
}
