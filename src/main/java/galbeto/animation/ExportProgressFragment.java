/*
 * The flow runs in four steps. First, newInstance builds the fragment with its context and
 * callback, and the activity shows it and calls start. Second, start takes a dim-screen wake lock,
 * picks the file and the size on the UI thread, and queues encode on the GL thread. Third, encode
 * renders and converts each panel, posts progress to the bar, and returns whether the file was
 * finished. Finally, the result is posted back to the UI thread after the lock is released. The
 * cancel button sets mIsCancel, which stops the panel loop and also suppresses both the callback
 * and the failure toast.
 */
package galbeto.animation;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import galbeto.BoomGoggles.R;
import galbeto.animation.nativeCore.PFM_Project;
import galbeto.animation.nativeCore.PFT_ToolManager;

/**
 * The video export: on the GL thread every panel, in order, is rendered at the export size and
 * encoded as one frame of an MP4 in the Movies folder. The callback gets the file on the UI thread,
 * unless the export was cancelled; a failed one shows a failure toast instead.
 */
public class ExportProgressFragment extends DialogFragment
{
  /**
   * Appended to the timestamp name in getOutputMediaFile.
   */
  public static final String kVideoExportExtension = ".mp4";
  /**
   * Each panel becomes one frame, so 8 panels make one second of video.
   */
  private static final int kFramesPerSecond = 8;

  public interface OnExportDone
  {
    void onDone(File file);
  }

  protected Context mContext;
  protected OnExportDone mCallback;
  /**
   * Written on the UI thread by the cancel button and read on the GL thread in encode's loop,
   * hence volatile.
   */
  protected volatile boolean mIsCancel = false;
  protected ProgressBar mBar;
  protected ImageView mGears;
  protected PowerManager.WakeLock mLock;
  /**
   * Read from resources in start, before encode uses them on the GL thread.
   */
  protected int mExportWidth;
  protected int mExportHeight;

  /**
   * The context and callback live only in these fields, not in the arguments bundle.
   */
  ExportProgressFragment(Context c, OnExportDone callback)
  {
    mContext = c;
    mCallback = callback;
  }

  /**
   * The system uses this no-argument constructor to rebuild the fragment. It leaves mCallback
   * null, which onCreate checks for.
   */
  public ExportProgressFragment()
  {
  }

  static ExportProgressFragment newInstance(Context c, OnExportDone callback)
  {
    ExportProgressFragment f = new ExportProgressFragment(c, callback);
    f.setArguments(new Bundle());
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // A dialog that the system restores has no export behind it.
    if (mCallback == null)
      dismiss();
  }

  protected File getOutputMediaFile()
  {
    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), mContext.getString(R.string.saveFolderName));
    // mkdirs also returns false when the folder already exists, so a log line appears only when
    // both checks fail. The file is returned either way.
    if (!mediaStorageDir.mkdirs() && !mediaStorageDir.exists())
    {
      Log.i("File system", "Directory in Movies cannot be created.");
    }
    // The name follows yyyyMMdd_HHmmss.mp4, so two exports started in the same second get the same
    // name.
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    return new File(mediaStorageDir, timeStamp + kVideoExportExtension);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.exportfragment, container, false);
    v.findViewById(R.id.exportCancel).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v)
      {
        // Set before dismiss, so the pending result posts nothing and encode stops at its next
        // panel.
        mIsCancel = true;
        dismiss();
      }
    });
    mBar = (ProgressBar) v.findViewById(R.id.progressBar);
    mGears = (ImageView) v.findViewById(R.id.gearLabel);
    return v;
  }

  public void start()
  {
    PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
    // Keeps the device awake through the encode. The lock is released on the GL thread after
    // encode returns, whether or not it succeeded.
    mLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Export");
    mLock.acquire();

    final File filename = getOutputMediaFile();
    mExportWidth = mContext.getResources().getInteger(R.integer.exportWidth);
    mExportHeight = mContext.getResources().getInteger(R.integer.exportHeight);

    // Queued to the GL thread, where the engine renders. The result comes back to the UI thread
    // through post.
    AnimationishActivity.mMainGLView.queueEvent(new Runnable() {
      public void run()
      {
        final boolean encoded = encode(filename);
        mLock.release();
        AnimationishActivity.mMainGLView.post(new Runnable() {
          public void run()
          {
            // There are three outcomes. Success without cancel hands the file to the callback.
            // Failure without cancel dismisses the fragment and shows a failure toast. Any cancel
            // does nothing here, because the fragment was already dismissed.
            if (encoded && !mIsCancel && mCallback != null)
            {
              mCallback.onDone(filename);
            }
            else if (!mIsCancel)
            {
              dismiss();
              AnimationishActivity.displayStatusToast(false, -1, "");
            }
          }
        });
      }
    });
  }

  /**
   * Runs on the GL thread. The RGBA bytes of each panel become the RGB plane of a picture, whose
   * samples jcodec keeps as byte value minus 128.
   */
  private boolean encode(File file)
  {
    // With zero panels the loop never runs, and an empty sequence is finished and reported as
    // success.
    int panels = PFM_Project.instance().getNumPanels();
    float[] mvpMatrix = new float[16];
    GLRenderer.getMVPMatrixForExport(mvpMatrix, mExportWidth, mExportHeight);
    // Uses 4 bytes per RGBA pixel. For example, 256 x 192 needs 196608 bytes here and 147456 in
    // the RGB plane.
    byte[] buffer = new byte[mExportWidth * mExportHeight * 4];
    // One buffer and one picture are reused for every panel.
    Picture picture = Picture.create(mExportWidth, mExportHeight, ColorSpace.RGB);
    byte[] rgb = picture.getPlaneData(0);
    try
    {
      SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, kFramesPerSecond);
      for (int panel = 0; panel < panels && !mIsCancel; ++panel)
      {
        PFT_ToolManager.instance().renderPanel(panel, mExportWidth, mExportHeight, mvpMatrix, buffer, buffer.length);
        // i steps through the RGBA bytes by 4 and j through the RGB plane by 3, so alpha is
        // dropped. The & 0xff makes each byte unsigned first: 255 becomes 127 and 0 becomes -128.
        for (int i = 0, j = 0; i < buffer.length; i += 4, j += 3)
        {
          rgb[j] = (byte) ((buffer[i] & 0xff) - 128);
          rgb[j + 1] = (byte) ((buffer[i + 1] & 0xff) - 128);
          rgb[j + 2] = (byte) ((buffer[i + 2] & 0xff) - 128);
        }
        encoder.encodeNativeFrame(picture);
        // Percent of panels done, with integer division after the multiply. For example, panel
        // index 2 of 8 gives 3 * 100 / 8 = 37.
        final int progress = (panel + 1) * 100 / panels;
        // Posted because the bar belongs to the UI thread.
        mBar.post(new Runnable() {
          public void run()
          {
            mBar.setProgress(progress);
          }
        });
      }
      // Also reached after a cancel, so a partial file is closed and true is returned.
      encoder.finish();
      return true;
    }
    catch (IOException e)
    {
      // Only an IOException is turned into a false result here.
      Log.i("Export", "Video output: " + e.getMessage());
      return false;
    }
  }
}
