/*
 * Checks the timeline strip and the themed art. Stroke thumbnails must land in the matching cell,
 * the selected cell takes the selected frame, and each theme switch swaps the art of the main
 * view, the timeline and the publish dialog. Cells are read by position, child panel of the
 * timeline layout and then its first child image, so these checks depend on that view layout.
 */
package galbeto.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import galbeto.BoomGoggles.R;
import galbeto.animation.nativeCore.PFM_Project;
import galbeto.animation.nativeCore.PFT_ToolManager.ToolId;

public class TimelineThemeTest extends AppTestCase
{
  private ImageView cellImage(int panel)
  {
    return (ImageView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.timelineLayout)).getChildAt(panel)).getChildAt(0);
  }

  private static boolean hasDarkPixel(Drawable thumbnail)
  {
    // A cell whose background is not yet a bitmap thumbnail counts as having no ink.
    if (!(thumbnail instanceof BitmapDrawable))
      return false;
    Bitmap b = ((BitmapDrawable) thumbnail).getBitmap();
    for (int y = 0; y < b.getHeight(); ++y)
      for (int x = 0; x < b.getWidth(); ++x)
        if ((b.getPixel(x, y) & 0xff) < 0x80)
          return true;
    return false;
  }

  @Test
  public void strokeShowsInTheCurrentCellOnly() throws Exception
  {
    AnimationishActivity.mToolManager.setCurrentTool(ToolId.BRUSH);
    selectPanel(3);
    stroke(60, 200, 260, 260, MotionEvent.TOOL_TYPE_FINGER, 1);
    // Cell 7 must also hold a bitmap before the check below. Otherwise hasDarkPixel would return
    // false for a missing thumbnail and the check would prove nothing.
    waitUntil(() -> hasDarkPixel(cellImage(3).getBackground()) && cellImage(7).getBackground() instanceof BitmapDrawable);
    assertFalse(hasDarkPixel(cellImage(7).getBackground()));
  }

  @Test
  public void tappingACellMakesItCurrent() throws Exception
  {
    selectPanel(5);
    assertEquals(5, PFM_Project.instance().getCurrentPanel());
    ViewGroup timeline = (ViewGroup) activity.findViewById(R.id.timelineLayout);
    // The selected cell's measured height must equal the full timeline height.
    assertEquals(timeline.getHeight(), timeline.getChildAt(5).getMeasuredHeightAndState());
    assertTrue(shows(cellImage(5).getDrawable(), ThemeSwitcher.getTimelineSelectedFrame()));
    assertTrue(shows(cellImage(7).getDrawable(), ThemeSwitcher.getTimelineUnusedFrame()));
    selectPanel(7);
    assertFalse(shows(cellImage(5).getDrawable(), ThemeSwitcher.getTimelineSelectedFrame()));
    assertTrue(shows(cellImage(7).getDrawable(), ThemeSwitcher.getTimelineSelectedFrame()));
  }

  @Test
  public void switchingTheThemeChangesItsArt() throws Exception
  {
    int[] timelines = { R.drawable.wood_timelinebg, R.drawable.metal_timelinebg, R.drawable.stone_timelinebg };
    int[] dialogs = { R.drawable.wood_boxesbg, R.drawable.metal_boxesbg, R.drawable.stone_boxesbg };
    int[] cellFrames = { R.drawable.timeline_frame_transparent_selected, R.drawable.metallic_timeline_frame_transparent_selected,
                         R.drawable.stone_timeline_frame_transparent_selected };
    selectPanel(0);
    // One click per theme cycles through every theme once and checks each against its own set of
    // art.
    for (int i = 0; i < ThemeSwitcher.kNumThemes; ++i)
    {
      Drawable before = ((ImageView) activity.findViewById(R.id.fullframeview)).getDrawable();
      activity.findViewById(R.id.themeButton).performClick();
      // sThemeMapping turns the current theme into an index into the three art arrays above.
      int set = ThemeSwitcher.sThemeMapping[ThemeSwitcher.currentTheme()];
      assertFalse(((BitmapDrawable) before).getBitmap().sameAs(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.fullframeview)).getDrawable()).getBitmap()));
      assertTrue(shows(activity.findViewById(R.id.timelineLayout).getBackground(), timelines[set]));
      assertTrue(shows(cellImage(0).getDrawable(), cellFrames[set]));
      activity.findViewById(R.id.publishButton).performClick();
      waitUntil(() -> activity.getFragmentManager().findFragmentByTag("publish") != null);
      PublishDialogFragment publish = (PublishDialogFragment) activity.getFragmentManager().findFragmentByTag("publish");
      assertTrue(shows(publish.getView().findViewById(R.id.publishLayout).getBackground(), dialogs[set]));
      // The dialog is dismissed so that the next iteration finds a newly opened one under the same
      // tag.
      publish.dismiss();
    }
  }
}
