/*
 * Reads six credential and token keys into CredentialRepository on load, and writes the same six
 * back on save. The activity's onCreate calls loadPreferences. The title and description fields
 * are not among the stored keys.
 */
package galbeto.animation;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: the credentials and tokens of the publish services, kept in the shared
 * preferences.
 */
public class Project
{
  private static final String kPreferences = "project";
  private final SharedPreferences mPreferences;

  Project(Context context)
  {
    // A private preferences file named "project", shared by both methods.
    mPreferences = context.getSharedPreferences(kPreferences, Context.MODE_PRIVATE);
  }

  public void loadPreferences()
  {
    CredentialRepository.youtubeUsername = mPreferences.getString("youtubeUsername", "");
    CredentialRepository.youtubePassword = mPreferences.getString("youtubePassword", "");
    // Tokens go through the setters. A missing key becomes an empty string, which the validity
    // checks treat as not logged in.
    CredentialRepository.setYoutubeAuth(mPreferences.getString("youtubeAuth", ""));
    CredentialRepository.tgUsername = mPreferences.getString("tgUsername", "");
    CredentialRepository.tgPassword = mPreferences.getString("tgPassword", "");
    CredentialRepository.setToonGogglesAuth(mPreferences.getString("tgAuth", ""));
  }

  public void savePreferences()
  {
    // commit writes synchronously, and its result is ignored.
    mPreferences.edit()
        .putString("youtubeUsername", CredentialRepository.youtubeUsername)
        .putString("youtubePassword", CredentialRepository.youtubePassword)
        .putString("youtubeAuth", CredentialRepository.youtubeAuth)
        .putString("tgUsername", CredentialRepository.tgUsername)
        .putString("tgPassword", CredentialRepository.tgPassword)
        .putString("tgAuth", CredentialRepository.tgAuth)
        .commit();
  }
}
