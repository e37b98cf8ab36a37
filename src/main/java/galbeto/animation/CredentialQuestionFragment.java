package galbeto.animation;

import android.app.DialogFragment;
import android.content.Context;
import android.widget.EditText;

/**
 * Base of the dialogs that ask for a user name and password. Its subclass's view sets mUsername and
 * mPassword from mInitialUsername and mInitialPassword; its OK runs mCallback.
 */
public class CredentialQuestionFragment extends DialogFragment
{
  protected Context mContext;
  protected EditText mUsername;
  protected EditText mPassword;
  protected String mInitialUsername = "";
  protected String mInitialPassword = "";
  protected Runnable mCallback;

  public void setUsername(String username)
  {
    mInitialUsername = username;
    if (mUsername != null)
      mUsername.setText(username);
  }

  public void setPassword(String password)
  {
    mInitialPassword = password;
    if (mPassword != null)
      mPassword.setText(password);
  }

  public String getUsername()
  {
    return mUsername.getText().toString();
  }

  public String getPassword()
  {
    return mPassword.getText().toString();
  }

  public void setCallback(Runnable callback)
  {
    mCallback = callback;
  }
}
