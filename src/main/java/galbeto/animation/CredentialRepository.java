package galbeto.animation;

/**
 * The user's credentials and the auth tokens of the publish services. Logins set the tokens from
 * worker threads.
 */
public class CredentialRepository
{
  public static String youtubeUsername = "";
  public static String youtubePassword = "";
  public static volatile String youtubeAuth = "";

  public static String tgUsername = "";
  public static String tgPassword = "";
  public static volatile String tgAuth = "";
  public static String tgTitle = "";
  public static String tgDescription = "";

  public static void setYoutubeAuth(String auth)
  {
    youtubeAuth = auth;
  }

  public static boolean youtubeAuthIsValid()
  {
    return youtubeAuth != null && !youtubeAuth.isEmpty();
  }

  public static void setToonGogglesAuth(String auth)
  {
    tgAuth = auth;
  }

  public static boolean toonGogglesAuthIsValid()
  {
    return tgAuth != null && !tgAuth.isEmpty();
  }
}
