/*
 * Sets up the drawing screen and acts as the app's shared hub. onCreate stores the activity,
 * drawing view, tool manager and project in static fields that other classes read, then builds the
 * timeline, applies the theme and wires the four controls. Every export goes through startExport,
 * which builds the progress fragment on the UI thread and wraps the caller's callback so the
 * fragment is dismissed before the callback runs; the gallery variants also show a success toast
 * after the callback. Upload threads report back with createStatusMessage, and handleStatusMessage
 * clears the waiting indicator and shows the toast.
 */
package galbeto.animation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.io.File;

import galbeto.BoomGoggles.R;
import galbeto.animation.nativeCore.PFM_ThumbnailManager;
import galbeto.animation.nativeCore.PFT_ToolManager;

/**
 * The drawing screen: the drawing view under the theme's frame, the timeline of panels, and the
 * controls that open the toolbox and the publish dialog, switch the theme and the stylus-only mode.
 * It also runs the exports that the publish targets ask for, from whatever thread.
 */
public class AnimationishActivity extends Activity implements ToolboxDialogFragment.ToolboxDialogResponder
{
  /**
   * Tag under which startExport adds the progress fragment, and under which the wrapped callback
   * looks it up again to dismiss it.
   */
  public static final String kExportFragmentTag = "export";
  /**
   * Limits the send intent to this package; if no activity there takes it, startActivity throws
   * and a failure toast is shown.
   */
  public static final String kDropboxPackage = "com.dropbox.android";
  /**
   * The thumbnail size is 100 x 75 pixels, a 4:3 ratio, and onCreate gives it to both the timeline
   * cells and the native thumbnail manager.
   */
  private static final int kThumbnailWidth = 100;
  private static final int kThumbnailHeight = 75;

  /**
   * Set in onCreate. The static helpers below and other classes reach the activity through it, so
   * they rely on onCreate having run.
   */
  public static AnimationishActivity sActivity;
  public static GLSurfaceViewImpl mMainGLView;
  public static PFT_ToolManager mToolManager;
  public static Project mProject;
  /** There is no playback here. */
  public static boolean isPlaybackOn = false;

  public TimelineCtrl mTimeline;
  public Tokens mTokens;
  /** Held for as long as the app runs: the tool manager keeps only its pointer. */
  private TextTool mTextTool;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Assigned first, before any step that might reach back through sActivity.
    sActivity = this;
    mToolManager = PFT_ToolManager.instance();
    mProject = new Project(this);
    // Fills the CredentialRepository statics from shared preferences before any publish dialog can
    // read them.
    mProject.loadPreferences();
    mTokens = new Tokens();

    setContentView(R.layout.main);
    mMainGLView = (GLSurfaceViewImpl) findViewById(R.id.drawingView);
    mTextTool = new TextTool();
    mTextTool.registerToManager(mToolManager);

    // Set before TimelineCtrl creates its cells below. The native thumbnails use the same 100 x 75
    // size.
    TimelineCellView.RENDERED_ITEM_WIDTH = kThumbnailWidth;
    TimelineCellView.RENDERED_ITEM_HEIGHT = kThumbnailHeight;
    PFM_ThumbnailManager.instance().setThumbnailSize(kThumbnailWidth, kThumbnailHeight);
    mTimeline = new TimelineCtrl(this, (LinearLayout) findViewById(R.id.timelineLayout));

    // The style mapping is initialised before the first theme is applied.
    ThemeSwitcher.initStyleMapping(this);
    ThemeSwitcher.applyCurrentThemeTo(this);

    findViewById(R.id.toolboxButton).setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event)
      {
        // The toolbox opens only on ACTION_UP, at the raw screen point of the release. Returning
        // true for every action keeps the rest of the gesture coming to this listener.
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
        {
          ToolboxDialogFragment.newInstance(AnimationishActivity.this)
              .show(getFragmentManager(), "toolbox", (int) event.getRawX(), (int) event.getRawY());
        }
        return true;
      }
    });
    findViewById(R.id.publishButton).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v)
      {
        PublishDialogFragment.newInstance().show(getFragmentManager(), "publish");
      }
    });
    findViewById(R.id.themeButton).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v)
      {
        // Steps to the next theme, and the modulo wraps the last theme back to 0.
        ThemeSwitcher.setCurrentTheme((ThemeSwitcher.currentTheme() + 1) % ThemeSwitcher.kNumThemes);
        ThemeSwitcher.applyCurrentThemeTo(AnimationishActivity.this);
      }
    });
    ((ToggleButton) findViewById(R.id.stylusButton)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton button, boolean checked)
      {
        if (checked)
          mMainGLView.mEventHandler.beginStylusOnlyMode();
        else
          mMainGLView.mEventHandler.endStylusOnlyMode();
      }
    });
  }

  public void onToolboxDone()
  {
  }

  public void hideLibraryIfVisible()
  {
    View library = findViewById(R.id.libraryFrameLayout);
    // Only hides the library. A library that is already gone or invisible is left as it is.
    if (library.getVisibility() == View.VISIBLE)
      library.setVisibility(View.GONE);
  }

  public void popupBuyDialog(final String sku)
  {
    new AlertDialog.Builder(this)
        .setMessage(getString(R.string.buyFeature, sku))
        .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
          {
            // The sku reaches Tokens only through the positive button; cancel just closes the
            // dialog.
            mTokens.purchase(sku);
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  public void publishWithCallback(ExportProgressFragment.OnExportDone callback)
  {
    // The plain video export with no toast added. The callback, for example publishDropBox's,
    // shows its own toast.
    startExport(false, callback);
  }

  public void publishToVideoGalleryWithCallback(ExportProgressFragment.OnExportDone callback)
  {
    // The same video export, but a success toast follows the caller's callback.
    startExport(false, withStatusToast(callback));
  }

  public void publishToPictureGalleryWithCallback(ExportProgressFragment.OnExportDone callback)
  {
    // Passing true picks the picture-gallery fragment instead of the video one.
    startExport(true, withStatusToast(callback));
  }

  private static ExportProgressFragment.OnExportDone withStatusToast(final ExportProgressFragment.OnExportDone callback)
  {
    return new ExportProgressFragment.OnExportDone() {
      public void onDone(File file)
      {
        callback.onDone(file);
        // Runs after the caller's callback, with no logo (-1) and an empty message.
        displayStatusToast(true, -1, "");
      }
    };
  }

  /**
   * Shows the export fragment and starts it on the UI thread; the fragment is taken away before the
   * callback gets the file.
   */
  private void startExport(final boolean picture, final ExportProgressFragment.OnExportDone callback)
  {
    // Posted to the UI thread, because publish targets may call from any thread and fragment
    // transactions belong on the UI thread.
    runOnUiThread(new Runnable() {
      public void run()
      {
        ExportProgressFragment.OnExportDone done = new ExportProgressFragment.OnExportDone() {
          public void onDone(File file)
          {
            // Looked up by tag at the moment the export finishes. If no such fragment is found,
            // only the callback runs.
            DialogFragment export = (DialogFragment) getFragmentManager().findFragmentByTag(kExportFragmentTag);
            if (export != null)
              export.dismiss();
            callback.onDone(file);
          }
        };
        ExportProgressFragment export = picture
            ? ExportPictureGalleryProgressFragment.newInstance(AnimationishActivity.this, done)
            : ExportProgressFragment.newInstance(AnimationishActivity.this, done);
        export.show(getFragmentManager(), kExportFragmentTag);
        // Commits the show at once, so the fragment is added and its views are built before
        // start() begins.
        getFragmentManager().executePendingTransactions();
        export.start();
      }
    });
  }

  /**
   * Exports the video and hands it to the Dropbox app.
   */
  public void publishDropBox()
  {
    publishWithCallback(new ExportProgressFragment.OnExportDone() {
      public void onDone(File file)
      {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("video/mp4");
        send.setPackage(kDropboxPackage);
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // sent stays true unless no activity in that package accepts the intent. Either way, a
        // status toast with no logo follows.
        boolean sent = true;
        try
        {
          startActivity(send);
        }
        catch (ActivityNotFoundException e)
        {
          sent = false;
        }
        displayStatusToast(sent, -1, "");
      }
    });
  }

  public void enableExportWaitingState()
  {
    setWaitingIndicator(View.VISIBLE);
  }

  public void disableExportWaitingState()
  {
    setWaitingIndicator(View.GONE);
  }

  /**
   * Posted to the UI thread so that export and upload threads can call the two methods above.
   */
  private void setWaitingIndicator(final int visibility)
  {
    runOnUiThread(new Runnable() {
      public void run()
      {
        findViewById(R.id.exportWaiting).setVisibility(visibility);
      }
    });
  }

  /**
   * A publish result: arg1 the success, arg2 the logo, obj the message.
   */
  public static Message createStatusMessage(boolean success, int logoID, String message)
  {
    // what is 0 and there is no target. Success is packed as 1 or 0, which is why
    // handleStatusMessage tests arg1 == 1.
    return Message.obtain(null, 0, success ? 1 : 0, logoID, message);
  }

  public static boolean handleStatusMessage(Message msg)
  {
    // Every message clears the waiting indicator before the toast is shown. Returning true reports
    // the message as consumed.
    sActivity.disableExportWaitingState();
    displayStatusToast(msg.arg1 == 1, msg.arg2, (String) msg.obj);
    return true;
  }

  public static void displayStatusToast(final boolean success, final int logoID, final String message)
  {
    // The toast is built on the UI thread whichever thread calls. Export results pass a logoID of
    // -1 and an empty message.
    sActivity.runOnUiThread(new Runnable() {
      public void run()
      {
        StatusToast toast = new StatusToast(sActivity);
        toast.setExportStatus(success);
        toast.setExportLogo(logoID);
        toast.setErrorMessage(message);
        toast.show();
      }
    });
  }
}
