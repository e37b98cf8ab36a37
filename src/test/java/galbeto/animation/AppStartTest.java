/*
 * Checks the state right after startup. The shared statics must point at this activity, and the
 * renderer must be the handler's converter. The frame image must match the current theme, and the
 * timeline must hold 8 cells. The test then draws the window into a bitmap and writes it out as a
 * PNG.
 */
package galbeto.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import galbeto.BoomGoggles.R;

/** The start; with -Dshot=FILE it saves a picture of the main screen there. */
public class AppStartTest extends AppTestCase
{
  @Test
  public void startShowsTheDrawingScreen() throws Exception
  {
    assertSame(activity, AnimationishActivity.sActivity);
    assertSame(AnimationishActivity.mMainGLView.mRenderer, AnimationishActivity.mMainGLView.mEventHandler.converter());
    // Indexed by currentTheme, so the list must follow the theme order.
    int[] frames = { R.drawable.theme0_mainframe, R.drawable.theme1_mainframe, R.drawable.theme2_mainframe,
                     R.drawable.theme3_mainframe, R.drawable.theme4_mainframe, R.drawable.theme5_mainframe };
    assertTrue(shows(((ImageView) activity.findViewById(R.id.fullframeview)).getDrawable(), frames[ThemeSwitcher.currentTheme()]));
    assertEquals(8, ((LinearLayout) activity.findViewById(R.id.timelineLayout)).getChildCount());

    View screen = activity.getWindow().getDecorView();
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    // Without -Dshot, the picture goes to target/main-screen.png.
    File file = new File(System.getProperty("shot", "target/main-screen.png"));
    try (FileOutputStream out = new FileOutputStream(file))
    {
      assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
    }
  }
}
