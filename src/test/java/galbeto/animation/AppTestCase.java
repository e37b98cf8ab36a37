package galbeto.animation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import galbeto.BoomGoggles.R;
import galbeto.animation.nativeCore.PFM_Project;
import standin.WebServices;

/** Starts the app as its launcher does, with the stand-in web services running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
  protected AnimationishActivity activity;
  private ActivityController<AnimationishActivity> mController;
  private long mTime = 0;

  @BeforeClass
  public static void startServices() throws Exception
  {
    WebServices.start();
  }

  @Before
  public void startApp() throws Exception
  {
    mController = Robolectric.buildActivity(AnimationishActivity.class).setup();
    activity = mController.get();
    waitUntil(() -> AnimationishActivity.mMainGLView.mRenderer.mFirstDrawDone);
  }

  /** Destroys the activity and lets the system build it again from its saved state, as on rotation. */
  protected void recreate() throws Exception
  {
    activity = mController.recreate().get();
    waitUntil(() -> AnimationishActivity.mMainGLView.mRenderer.mFirstDrawDone);
  }

  /** Runs the UI thread until the condition holds; the GL thread, timers and uploads go on meanwhile. */
  protected void waitUntil(Callable<Boolean> condition) throws Exception
  {
    long end = System.currentTimeMillis() + 30000;
    while (true)
    {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call())
        return;
      if (System.currentTimeMillis() > end)
        fail("timed out");
      Thread.sleep(5);
    }
  }

  /** Waits until the GL thread has run everything queued so far, then runs the UI thread. */
  protected void drainGL() throws Exception
  {
    final CountDownLatch done = new CountDownLatch(1);
    AnimationishActivity.mMainGLView.queueEvent(done::countDown);
    done.await();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** One event to the activity's window, pointer i at points[i], ids 0, 1, ... */
  protected boolean touch(int action, long time, int toolType, float pressure, float[]... points)
  {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
    for (int i = 0; i < points.length; ++i)
    {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      properties[i].toolType = toolType;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = points[i][0];
      coords[i].y = points[i][1];
      coords[i].pressure = pressure;
      coords[i].size = 1;
    }
    MotionEvent ev = MotionEvent.obtain(time, time, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    return activity.dispatchTouchEvent(ev);
  }

  /** A one-pointer stroke from (x0, y0) to (x1, y1), well after any earlier one. */
  protected void stroke(float x0, float y0, float x1, float y1, int toolType, float pressure) throws Exception
  {
    mTime += 1000;
    touch(MotionEvent.ACTION_DOWN, mTime, toolType, pressure, new float[] { x0, y0 });
    for (int i = 1; i <= 10; ++i)
      touch(MotionEvent.ACTION_MOVE, mTime + 10 * i, toolType, pressure, new float[] { x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10 });
    touch(MotionEvent.ACTION_UP, mTime + 200, toolType, pressure, new float[] { x1, y1 });
    drainGL();
  }

  protected long nextTime(long step)
  {
    return mTime += step;
  }

  protected void selectPanel(int panel)
  {
    ((ViewGroup) activity.findViewById(R.id.timelineLayout)).getChildAt(panel).performClick();
  }

  /** Opens the publish dialog from its control, with no toast shown yet. */
  protected PublishDialogFragment openPublish() throws Exception
  {
    ShadowToast.reset();
    activity.findViewById(R.id.publishButton).performClick();
    waitUntil(() -> activity.getFragmentManager().findFragmentByTag("publish") != null);
    return (PublishDialogFragment) activity.getFragmentManager().findFragmentByTag("publish");
  }

  protected void publishTo(int button) throws Exception
  {
    openPublish().getView().findViewById(button).performClick();
  }

  /** The panel at 256 x 192, as RGBA bytes. */
  protected static byte[] render(int panel)
  {
    float[] mvp = new float[16];
    GLRenderer.getMVPMatrixForExport(mvp, 256, 192);
    byte[] pixels = new byte[256 * 192 * 4];
    AnimationishActivity.mToolManager.renderPanel(panel, 256, 192, mvp, pixels, pixels.length);
    return pixels;
  }

  /** Whether the rendered panel is dark at the model point under the view's pixel (x, y). */
  protected static boolean darkUnder(byte[] pixels, float x, float y)
  {
    float[] model = new float[2];
    AnimationishActivity.mMainGLView.mRenderer.pixelToModel(x, y, model);
    int px = (int) (model[0] * 256 / PFM_Project.instance().getFrameWidth());
    int py = (int) (model[1] * 192 / PFM_Project.instance().getFrameHeight());
    return (pixels[(py * 256 + px) * 4] & 0xff) < 0x80;
  }

  protected static int darkCount(byte[] pixels)
  {
    int n = 0;
    for (int i = 0; i < pixels.length; i += 4)
      n += (pixels[i] & 0xff) < 0x80 ? 1 : 0;
    return n;
  }

  /** Whether the drawable shows the art of the resource. */
  protected boolean shows(Drawable drawable, int resId)
  {
    Bitmap art = BitmapFactory.decodeResource(activity.getResources(), resId);
    return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().sameAs(art);
  }

  /** Whether the latest toast is a status toast with this success and logo. */
  protected boolean statusToast(boolean success, int logo)
  {
    if (ShadowToast.getLatestToast() == null)
      return false;
    View v = ShadowToast.getLatestToast().getView();
    return shows(((ImageView) v.findViewById(R.id.exportStatus)).getDrawable(), success ? R.drawable.success : R.drawable.failure)
        && (logo == -1 ? v.findViewById(R.id.exportLogo).getVisibility() == View.GONE
                       : shows(((ImageView) v.findViewById(R.id.exportLogo)).getDrawable(), logo));
  }
}
