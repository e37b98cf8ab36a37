/*
 * Runs the publish paths that talk to remote accounts. YouTube login and upload are covered, along
 * with registration, login and episode upload through ToonGogglesExport. Each flow goes through
 * credential dialog fragments that the helpers wait for, fill and inspect. Static
 * CredentialRepository fields set the starting state and are checked afterwards to show what was
 * kept. Names for new accounts carry System.nanoTime(), so repeated runs never collide with an
 * account created earlier.
 */
package galbeto.animation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import galbeto.BoomGoggles.R;
import standin.WebServices;

public class ServicesTest extends AppTestCase
{
  /** Whether a Toon Goggles login with these credentials, not the stored ones, succeeds. */
  private boolean logsIn(String name, String password) throws Exception
  {
    // Blanks the stored credentials so the login can only succeed with the arguments given.
    CredentialRepository.tgUsername = "";
    CredentialRepository.tgPassword = "";
    AtomicInteger result = new AtomicInteger();
    // The success callback stores 1 and the failure callback stores 2; 0 means neither has run
    // yet.
    ToonGogglesExport.login(name, password, () -> result.set(1), () -> result.set(2));
    waitUntil(() -> result.get() != 0);
    return result.get() == 1;
  }

  private View dialog(String tag) throws Exception
  {
    // Waits until the fragment exists and its view has been created; a found fragment whose view
    // is still null is not enough.
    waitUntil(() -> activity.getFragmentManager().findFragmentByTag(tag) != null
        && activity.getFragmentManager().findFragmentByTag(tag).getView() != null);
    return activity.getFragmentManager().findFragmentByTag(tag).getView();
  }

  private static String text(View v, int id)
  {
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  private static void type(View v, int id, String text)
  {
    ((EditText) v.findViewById(id)).setText(text);
  }

  private static boolean marked(View v, int id)
  {
    Drawable background = v.findViewById(id).getBackground();
    // Backgrounds may be wrapped one or more times; the loop peels them down to the nine-patch
    // underneath.
    while (background instanceof DrawableWrapper)
      background = ((DrawableWrapper) background).getDrawable();
    // A field counts as marked when its current nine-patch paint has a color filter; an unmarked
    // field has none.
    return ((NinePatchDrawable) background.getCurrent()).getPaint().getColorFilter() != null;
  }

  private static File newestVideo()
  {
    File[] videos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Animation").listFiles();
    // Newest by modification time, which is the file the last export wrote. It throws if the
    // folder is missing or empty.
    return Arrays.stream(videos).max(Comparator.comparing(File::lastModified)).get();
  }

  @Test
  public void youtubeLogsInUploadsAndKeepsItsAuth() throws Exception
  {
    CredentialRepository.youtubeUsername = "tester";
    // An empty auth value forces the login dialog, while the stored username prefills its field.
    CredentialRepository.setYoutubeAuth("");
    publishTo(R.id.youtubeButton);
    View login = dialog(PublishDialogFragment.kYoutubeCredentialFragmentTag);
    assertEquals("tester", text(login, R.id.ytUsernameField));
    assertEquals("", text(login, R.id.ytPasswordField));
    type(login, R.id.ytPasswordField, "wrong");
    login.findViewById(R.id.ytOkButton).performClick();
    // A wrong password must end in the failure toast and must not close the publish dialog, which
    // the next step reuses.
    waitUntil(() -> statusToast(false, R.drawable.youtube));

    // Clears earlier toasts so the next wait sees only the toast from this attempt.
    ShadowToast.reset();
    activity.getFragmentManager().findFragmentByTag("publish").getView().findViewById(R.id.youtubeButton).performClick();
    login = dialog(PublishDialogFragment.kYoutubeCredentialFragmentTag);
    type(login, R.id.ytPasswordField, "secret");
    login.findViewById(R.id.ytOkButton).performClick();
    waitUntil(() -> statusToast(true, R.drawable.youtube));
    File video = newestVideo();
    // The bytes recorded by WebServices.youtubeUpload under the file's name must equal the
    // exported file.
    assertArrayEquals(Files.readAllBytes(video.toPath()), WebServices.youtubeUpload(video.getName()));
    assertEquals(View.GONE, activity.findViewById(R.id.exportWaiting).getVisibility());

    publishTo(R.id.youtubeButton);
    waitUntil(() -> statusToast(true, R.drawable.youtube));
    // With the auth kept from the successful login, a third publish uploads without showing the
    // login dialog.
    assertNull(activity.getFragmentManager().findFragmentByTag(PublishDialogFragment.kYoutubeCredentialFragmentTag));
  }

  @Test
  public void credentialDialogsOutliveARestart() throws Exception
  {
    CredentialRepository.setYoutubeAuth("");
    publishTo(R.id.youtubeButton);
    dialog(PublishDialogFragment.kYoutubeCredentialFragmentTag);
    activity.getFragmentManager().findFragmentByTag("publish").getView().findViewById(R.id.toonGogglesButton).performClick();
    dialog(PublishDialogFragment.kTGCredentialFragmentTag);
    // Both credential dialogs are open at the restart; each must come back and still respond to
    // its own button.
    recreate();
    dialog(PublishDialogFragment.kYoutubeCredentialFragmentTag).findViewById(R.id.ytOkButton).performClick();
    View login = dialog(PublishDialogFragment.kTGCredentialFragmentTag);
    type(login, R.id.titleField, "My toon");
    login.findViewById(R.id.tgOkButton).performClick();
    // Both dialogs have to close; either one left open fails the wait.
    waitUntil(() -> activity.getFragmentManager().findFragmentByTag(PublishDialogFragment.kYoutubeCredentialFragmentTag) == null
        && activity.getFragmentManager().findFragmentByTag(PublishDialogFragment.kTGCredentialFragmentTag) == null);
  }

  @Test
  public void toonGogglesRegistersChecksItsFieldsAndRefusesATakenName() throws Exception
  {
    String name = "toon" + System.nanoTime();
    publishTo(R.id.toonGogglesButton);
    View login = dialog(PublishDialogFragment.kTGCredentialFragmentTag);
    assertEquals("No Toon Goggles account?", text(login, R.id.tgCredentialQuestion));
    login.findViewById(R.id.tgRegisterButton).performClick();
    View register = dialog(ToonGogglesRegisterFragment.kFragmentTag);
    // An empty form is submitted first; each of the four fields has to be marked.
    register.findViewById(R.id.ytOkButton).performClick();
    for (int id : new int[] { R.id.registerTgUsernameField, R.id.registerTgPasswordField, R.id.registerTgEmailField, R.id.registerTgPassVerifyField })
      assertTrue(marked(register, id));
    type(register, R.id.registerTgUsernameField, name);
    type(register, R.id.registerTgPasswordField, "pw");
    type(register, R.id.registerTgEmailField, "a@b.c");
    type(register, R.id.registerTgPassVerifyField, "px");
    register.findViewById(R.id.ytOkButton).performClick();
    // With verification "px" against password "pw", only the verify field stays marked; the
    // username, now filled, is cleared.
    assertTrue(marked(register, R.id.registerTgPassVerifyField));
    assertTrue(!marked(register, R.id.registerTgUsernameField));
    waitUntil(() -> true);
    // The login failing shows that the mismatched form registered no account.
    assertFalse(logsIn(name, "pw"));

    type(register, R.id.registerTgPassVerifyField, "pw");
    register.findViewById(R.id.ytOkButton).performClick();
    waitUntil(() -> statusToast(true, R.drawable.publishtg));
    // A successful registration copies the new name and password into the still-open login dialog.
    assertEquals(name, text(login, R.id.tgUsernameFields));
    assertEquals("pw", text(login, R.id.tgPasswordField));
    assertTrue(logsIn(name, "pw"));

    ShadowToast.reset();
    login.findViewById(R.id.tgRegisterButton).performClick();
    register = dialog(ToonGogglesRegisterFragment.kFragmentTag);
    type(register, R.id.registerTgUsernameField, name);
    type(register, R.id.registerTgPasswordField, "other");
    type(register, R.id.registerTgEmailField, "a@b.c");
    type(register, R.id.registerTgPassVerifyField, "other");
    // The same name with a new password has to be refused, and the toast names the taken user
    // name.
    register.findViewById(R.id.ytOkButton).performClick();
    waitUntil(() -> statusToast(false, -1));
    assertEquals("The user name " + name + " is taken", text(ShadowToast.getLatestToast().getView(), R.id.message));
  }

  @Test
  public void toonGogglesPublishesAnEpisodeAndKeepsTheUserName() throws Exception
  {
    String name = "toon" + System.nanoTime();
    // The account is registered straight through the service, and status 200 is required before
    // the dialog is used.
    assertEquals(200, ToonGogglesExport.register(name, "pw", "a@b.c", "1/01/2000").getStatusLine().getStatusCode());
    CredentialRepository.tgUsername = name;
    publishTo(R.id.toonGogglesButton);
    View login = dialog(PublishDialogFragment.kTGCredentialFragmentTag);
    assertEquals(name, text(login, R.id.tgUsernameFields));
    type(login, R.id.tgPasswordField, "pw");
    // A title of only spaces counts as empty: the field is marked and the dialog stays open.
    type(login, R.id.titleField, "  ");
    login.findViewById(R.id.tgOkButton).performClick();
    assertTrue(marked(login, R.id.titleField));
    assertNotNull(activity.getFragmentManager().findFragmentByTag(PublishDialogFragment.kTGCredentialFragmentTag));

    type(login, R.id.tgPasswordField, "wrong");
    type(login, R.id.titleField, "My toon");
    login.findViewById(R.id.tgOkButton).performClick();
    waitUntil(() -> statusToast(false, R.drawable.publishtg));

    ShadowToast.reset();
    activity.getFragmentManager().findFragmentByTag("publish").getView().findViewById(R.id.toonGogglesButton).performClick();
    login = dialog(PublishDialogFragment.kTGCredentialFragmentTag);
    type(login, R.id.tgPasswordField, "pw");
    type(login, R.id.titleField, "My toon");
    type(login, R.id.descField, "About it");
    login.findViewById(R.id.tgOkButton).performClick();
    waitUntil(() -> statusToast(true, R.drawable.publishtg));

    // The current show's episode list is fetched, and its first entry is taken as the upload just
    // made.
    int show = ToonGogglesExport.getCurrentShowID(ToonGogglesExport.getShowsForUser());
    JSONObject episode = new JSONObject(EntityUtils.toString(ToonGogglesExport.getEpisodesByShowForUser(show).getEntity()))
        .getJSONArray("episodes").getJSONObject(0);
    assertEquals("My toon", episode.getString("name"));
    assertEquals("About it", episode.getString("description"));
    // The reported size must equal the byte length of the newest exported video.
    assertEquals(newestVideo().length(), episode.getLong("size"));

    CredentialRepository.tgUsername = "";
    // After the field is blanked, a fresh activity must restore the username from storage, so it
    // must have been saved outside that static field.
    Robolectric.buildActivity(AnimationishActivity.class).setup();
    assertEquals(name, CredentialRepository.tgUsername);
  }
}
