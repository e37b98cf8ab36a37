/*
 * Stand-in for the Facebook SDK 3 (sign-in and upload service, not rebuilt here): just the members
 * that the publish dialog calls.
 */
package com.facebook;

import java.io.File;
import java.io.FileNotFoundException;

public class Request
{
  public interface Callback
  {
    void onCompleted(Response response);
  }

  final File mFile;
  final Callback mCallback;

  private Request(File file, Callback callback) throws FileNotFoundException
  {
    if (!file.isFile())
      throw new FileNotFoundException(file.getPath());
    mFile = file;
    mCallback = callback;
  }

  public static Request newUploadVideoRequest(Session session, File file, Callback callback) throws FileNotFoundException
  {
    return new Request(file, callback);
  }

  public static Request newUploadPhotoRequest(Session session, File file, Callback callback) throws FileNotFoundException
  {
    return new Request(file, callback);
  }
}
