/*
 * Drives each publish target from the publish dialog and checks what leaves the app. That output
 * is a started activity with its intent and exported file, a media-scanner entry, a status toast,
 * or a service session. The two private helpers turn the started intent into the file it carries.
 * Most tests then wait for the export progress fragment to go away, because an export that
 * finishes must remove it.
 */
package galbeto.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.Session;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import galbeto.BoomGoggles.R;

public class PublishTest extends AppTestCase
{
  /**
   * Polls until the activity has started another one, then takes that intent off the shadow's
   * queue. A second call therefore waits for a newer start.
   */
  private Intent waitForStartedActivity() throws Exception
  {
    waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
    return shadowOf(activity).getNextStartedActivity();
  }

  private File exported(Intent intent)
  {
    // A view intent carries the file as its data, while a send intent carries it in EXTRA_STREAM.
    // Either way the Uri path is used as a local file path.
    Uri uri = intent.getAction().equals(Intent.ACTION_VIEW) ? intent.getData() : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
    return new File(uri.getPath());
  }

  private static int frames(File video) throws Exception
  {
    // Counts the frames of the MP4's video track with jcodec. It throws if the file cannot be read
    // as an MP4.
    return MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video)).getVideoTrack().getMeta().getTotalFrames();
  }

  @Test
  public void buttonsFollowPublishButtonState() throws Exception
  {
    int[] states = activity.getResources().getIntArray(R.array.publishButtonState);
    LinearLayout layout = (LinearLayout) openPublish().getView().findViewById(R.id.publishLayout);
    assertEquals(states.length, layout.getChildCount());
    for (int i = 0; i < states.length; ++i)
    {
      View button = layout.getChildAt(i);
      // Per child, in layout order: state 0 shows the button disabled, state 1 shows it enabled,
      // and any other value removes it from the layout.
      assertEquals(states[i] == 0 || states[i] == 1 ? View.VISIBLE : View.GONE, button.getVisibility());
      assertEquals(states[i] == 1, button.isEnabled());
    }
  }

  @Test
  public void pictureGalleryGetsThePanelAsPng() throws Exception
  {
    publishTo(R.id.pictureButton);
    Intent view = waitForStartedActivity();
    File picture = exported(view);
    assertEquals("image/*", view.getType());
    assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Animation"), picture.getParentFile());
    byte[] bytes = Files.readAllBytes(picture.toPath());
    Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    assertEquals(640, png.getWidth());
    assertEquals(480, png.getHeight());
    // The saved path must have been handed to the media scanner, so the gallery lists the picture.
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(picture.getPath()));
    waitUntil(() -> statusToast(true, -1));
    assertNull(activity.getFragmentManager().findFragmentByTag(AnimationishActivity.kExportFragmentTag));
  }

  @Test
  public void pictureGalleryReportsAFailedSave() throws Exception
  {
    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    pictures.mkdirs();
    // A plain file named "Animation" takes the place the picture folder needs, so the export
    // cannot create its folder and the save must fail.
    new File(pictures, "Animation").createNewFile();
    publishTo(R.id.pictureButton);
    waitUntil(() -> statusToast(false, -1));
    // No viewer may be started after a failed save.
    assertNull(shadowOf(activity).peekNextStartedActivity());
    assertNull(activity.getFragmentManager().findFragmentByTag(AnimationishActivity.kExportFragmentTag));
  }

  @Test
  public void anExportDialogThatTheSystemRestoresCloses() throws Exception
  {
    CountDownLatch hold = new CountDownLatch(1);
    // This task blocks the GL view's event queue until the latch opens, so the export cannot
    // finish before the activity is recreated.
    AnimationishActivity.mMainGLView.queueEvent(() -> {
      try
      {
        hold.await();
      }
      catch (InterruptedException e)
      {
      }
    });
    publishTo(R.id.pictureButton);
    waitUntil(() -> activity.getFragmentManager().findFragmentByTag(AnimationishActivity.kExportFragmentTag) != null);
    // The export fragment is restored by the system while the export is still held up; only after
    // this is the queue released.
    recreate();
    hold.countDown();
    // The export must still produce its file and close the restored fragment, even though the
    // fragment that started it is gone.
    assertTrue(exported(waitForStartedActivity()).isFile());
    assertNull(activity.getFragmentManager().findFragmentByTag(AnimationishActivity.kExportFragmentTag));
  }

  @Test
  public void videoGalleryGetsOneFrameAPanel() throws Exception
  {
    publishTo(R.id.videoButton);
    Intent view = waitForStartedActivity();
    File video = exported(view);
    assertEquals("video/*", view.getType());
    assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Animation"), video.getParentFile());
    // One frame per panel, so a project of eight panels gives eight frames.
    assertEquals(8, frames(video));
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()));
    waitUntil(() -> statusToast(true, -1));
    assertNull(activity.getFragmentManager().findFragmentByTag(AnimationishActivity.kExportFragmentTag));
  }

  @Test
  public void cancellingAnExportSkipsTheCallback() throws Exception
  {
    AtomicBoolean done = new AtomicBoolean(false);
    activity.publishWithCallback(file -> done.set(true));
    waitUntil(() -> activity.getFragmentManager().findFragmentByTag(AnimationishActivity.kExportFragmentTag) != null);
    ExportProgressFragment export = (ExportProgressFragment) activity.getFragmentManager().findFragmentByTag(AnimationishActivity.kExportFragmentTag);
    // Cancel is pressed while the export is still in progress. The GL queue is then drained and
    // the fragment's lock must be released, yet the callback may never run.
    export.getView().findViewById(R.id.exportCancel).performClick();
    drainGL();
    waitUntil(() -> !export.mLock.isHeld());
    assertFalse(done.get());
    assertNull(activity.getFragmentManager().findFragmentByTag(AnimationishActivity.kExportFragmentTag));
  }

  @Test
  public void mailCarriesSubjectTextAndVideo() throws Exception
  {
    publishTo(R.id.emailButton);
    Intent chooser = waitForStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The mail intent is wrapped in a chooser, so the test unwraps it from EXTRA_INTENT before
    // checking subject, text and attachment.
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("A new Animation", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Please look at this animation done in  Animation", mail.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(8, frames(exported(mail)));
  }

  @Test
  public void dropboxGetsTheVideo() throws Exception
  {
    publishTo(R.id.dropboxButton);
    Intent send = waitForStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The send intent is pinned to one package rather than left to a chooser.
    assertEquals(AnimationishActivity.kDropboxPackage, send.getPackage());
    assertEquals(8, frames(exported(send)));
    waitUntil(() -> statusToast(true, -1));
  }

  @Test
  public void facebookUploadsTheVideoAndReusesItsSession() throws Exception
  {
    publishTo(R.id.publishFacebook);
    // The publish dialog must close once the upload starts.
    waitUntil(() -> activity.getFragmentManager().findFragmentByTag("publish") == null);
    waitUntil(() -> statusToast(true, R.drawable.facebook));
    Session session = Session.getActiveSession();
    assertTrue(session.isOpened());
    assertEquals(View.GONE, activity.findViewById(R.id.exportWaiting).getVisibility());

    publishTo(R.id.publishFacebook);
    waitUntil(() -> statusToast(true, R.drawable.facebook));
    // The second upload must reuse the opened Session object and not open a new one.
    assertSame(session, Session.getActiveSession());
    assertNotNull(session);
  }
}
