/*
 * Exports the current panel as a PNG into a subfolder of the shared Pictures directory. start
 * holds a screen-dim wake lock, picks a timestamped file, then queues a render on the GL view. The
 * render copies the panel's pixels into a byte array and posts the save back to the view. After
 * saving, it releases the lock and either reports the file to the callback or dismisses with a
 * failure toast.
 */
package galbeto.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import galbeto.BoomGoggles.R;
import galbeto.animation.nativeCore.PFM_Project;
import galbeto.animation.nativeCore.PFT_ToolManager;

public class ExportPictureGalleryProgressFragment extends ExportProgressFragment
{
  public static final String kPictureExportExtension = ".png";

  ExportPictureGalleryProgressFragment(Context c, OnExportDone callback)
  {
    super(c, callback);
  }

  /**
   * Fragments need a public no-argument constructor so the system can recreate them.
   */
  public ExportPictureGalleryProgressFragment()
  {
  }


  static ExportPictureGalleryProgressFragment newInstance(Context c, OnExportDone callback)
  {
    ExportPictureGalleryProgressFragment f = new ExportPictureGalleryProgressFragment(c, callback);

    Bundle args = new Bundle();
    // The bundle is empty; the context and callback go through the constructor, not the arguments.
    f.setArguments(args);

    return f;
  }

  @Override
  protected File getOutputMediaFile()
  {
    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), mContext.getString(R.string.saveFolderName));

    // Create the storage directory if it does not exist
    if (!mediaStorageDir.mkdirs())
    {
      // mkdirs also returns false when the folder already exists, so only a still-missing folder
      // is logged.
      if (!mediaStorageDir.exists())
      {
        Log.i("File system", "Directory in Picture Gallery cannot be created.");
      }
    }

    // Create a media file name
    Date d = new Date();
    // The name has one-second resolution, so it is unique only for exports made in different
    // seconds.
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(d);
    File mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + kPictureExportExtension);

    return mediaFile;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    // Inflate the layout for this fragment
    View v = inflater.inflate(R.layout.exportfragment, container, false);

    ImageButton b = (ImageButton) v.findViewById(R.id.exportCancel);
    // The cancel button is hidden, so this export cannot be stopped from its own layout.
    b.setVisibility(View.GONE);

    mBar = (ProgressBar) v.findViewById(R.id.progressBar);
    mGears = (ImageView) v.findViewById(R.id.gearLabel);

    return v;
  }

  public void start()
  {
    PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

    // The screen-dim wake lock keeps the device awake through render and save. It is released
    // after the save in the posted Runnable.
    mLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

    mLock.acquire();

    final File filename = getOutputMediaFile();

    if (filename == null)
    {
      return;
    }

    mExportWidth = AnimationishActivity.sActivity.getResources().getInteger(R.integer.exportWidth);
    mExportHeight = AnimationishActivity.sActivity.getResources().getInteger(R.integer.exportHeight);

    AnimationishActivity.mMainGLView.queueEvent(new Runnable()
        {
          public void run()
          {
            Log.i("Export", "Generate render for frame ");

            int panel = PFM_Project.instance().getCurrentPanel();
            // Compute the export window
            float[] mvpMatrix = new float[16];
            GLRenderer.getMVPMatrixForExport(mvpMatrix, mExportWidth, mExportHeight);

            // Allocate a buffer to get the data
            int size = mExportWidth * mExportHeight * 4;
            byte[] buffer = new byte[size];

            // Get the data
            size = (int) PFT_ToolManager.instance().renderPanel(panel, mExportWidth, mExportHeight, mvpMatrix, buffer, size);

            final ByteBuffer buff = ByteBuffer.wrap(buffer, 0, size);

            // Send it
            AnimationishActivity.mMainGLView.post(new Runnable()
                {
                  public void run()
                  {
                    mBar.setProgress(10);

                    boolean saved = SaveImage(filename, buff, mExportWidth, mExportHeight);

                    mLock.release();

                    // The callback is skipped on cancel or a failed save, but the lock is still
                    // released above.
                    if (saved && !mIsCancel && mCallback != null)
                    {
                      mCallback.onDone(filename);
                    }
                    else if (!saved)
                    {
                      dismiss();
                      AnimationishActivity.displayStatusToast(false, -1, "");
                    }
                    mBar.setProgress(100);
                  }
                });
          }
        });
  }

  public boolean SaveImage(File file, Buffer image, int width, int height)
  {
    boolean saved = false;
    // The bitmap size must match the rendered size, since copyPixelsFromBuffer reads
    // width×height×4 bytes from the buffer.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

    bitmap.copyPixelsFromBuffer(image);

    OutputStream fOut = null;

    try
    {
      fOut = new FileOutputStream(file);

      // Writability is checked after the stream is opened, so an unwritable file still ends up
      // created but empty.
      if (file.canWrite())
      {
        saved = bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
      }
      else
      {
        Log.i("Export", "Cannot write to file");
      }
    }
    catch (FileNotFoundException e)
    {
      Log.i("Export", "Picture output: Stream error");
    }
    finally
    {
      if (fOut != null)
      {
        try
        {
          fOut.close();
        }
        catch (IOException e)
        {
          Log.i("Export", "Picture output: Stream error while saving picture");
        }
      }
    }
    // Recycling frees the pixel memory right away instead of waiting for garbage collection, since
    // the bitmap is not used after compressing.
    bitmap.recycle();
    return saved;
  }
}
