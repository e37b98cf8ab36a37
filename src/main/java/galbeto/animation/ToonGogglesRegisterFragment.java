/*
 * Shows a dialog for creating a new account. It collects a username, a password entered twice, an
 * email, and a birth month and year. Empty fields and mismatched passwords are tinted red, and
 * ToonGogglesExport.registerNewUser is called only when every check passes. Registration callbacks
 * arrive on a background thread, so they post their UI work through mExportHandler. On success the
 * dialog closes and the credential dialog found by tag is pre-filled; on failure a toast shows the
 * server's error message.
 */
package galbeto.animation;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

import galbeto.BoomGoggles.R;

public class ToonGogglesRegisterFragment extends DialogFragment
{
	public final static String kFragmentTag = "toongogglesRegister";
	static ToonGogglesRegisterFragment newInstance(Activity activity)
    {
		ToonGogglesRegisterFragment f = new ToonGogglesRegisterFragment();
		
		Bundle args = new Bundle();
		
		// An empty Bundle is attached; all input is read from the views, not from arguments.
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_FRAME shows the inflated layout without the standard dialog frame.
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);
	}
	
	/**
	 * Created along with the fragment, so it posts to the looper of the thread that constructs the
	 * fragment; the registration callbacks use it to leave the network thread.
	 */
	Handler mExportHandler = new Handler();
	private EditText mUsername;
	protected EditText mPassword;
	protected EditText mEmail;
	private DatePicker mDate;
	protected EditText mPasswordVerify;
	ProgressDialog mProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		final View v = inflater.inflate(R.layout.toongogglesregister, container, false);
		
		// Taps outside the dialog do not dismiss it, so typed data is not lost by accident.
		getDialog().setCanceledOnTouchOutside(false);
    	
		mUsername = (EditText)v.findViewById(R.id.registerTgUsernameField);
		mPassword = (EditText)v.findViewById(R.id.registerTgPasswordField);
		mEmail = (EditText)v.findViewById(R.id.registerTgEmailField);
		mDate = (DatePicker)v.findViewById(R.id.registerTgDatePicker);
		mPasswordVerify = (EditText)v.findViewById(R.id.registerTgPassVerifyField);
		
		v.findViewById(R.id.ytOkButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				onRegisterButtonClicked();
			}
		});
		v.findViewById(R.id.ytCancelButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				dismiss();
			}
		});
		
		
		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Only the verify field turns red, and only when it loses focus while the
				// passwords differ or the password is empty; any other focus change on these four
				// fields clears that field's tint.
				if( v == mPasswordVerify && !getPasswordStatus() && hasFocus == false)
				{ // error
					v.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.DARKEN);
				}
				else
				{ // back to normal 
					v.getBackground().setColorFilter(null);
				}
			}
		};
		
		
		mUsername.setOnFocusChangeListener(focusListener);
		mPassword.setOnFocusChangeListener(focusListener);
		mEmail.setOnFocusChangeListener(focusListener);
		mPasswordVerify.setOnFocusChangeListener(focusListener);
		
		// Make TOS clickable
		TextView tvTos = (TextView) v.findViewById(R.id.registerTgTOSLink);
		// Linkify turns URLs in the terms text into links, and LinkMovementMethod makes them
		// respond to taps.
		Linkify.addLinks(tvTos, Linkify.ALL);
		tvTos.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Hide day entry
		Field[] datePickerDialogFields = mDate.getClass().getDeclaredFields();
		for (Field datePickerDialogField : datePickerDialogFields) 
		{
			if (datePickerDialogField.getName().equals("mDayPicker") ||
			datePickerDialogField.getName().equals("mDaySpinner")) 
			{
				// The widget field is private, so access must be forced before get can read it.
				datePickerDialogField.setAccessible(true);
				Object dayPicker = new Object();
				
				try 
				{
					dayPicker = datePickerDialogField.get(mDate);
				} 
					catch (IllegalArgumentException e) 
					{
						e.printStackTrace();
					} 
					catch (IllegalAccessException e) 
					{
						e.printStackTrace();
					}
					((View) dayPicker).setVisibility(View.GONE);
			}
		}

		ThemeSwitcher.applyBackgroundTo(v, true);

		return v;
	}
	
	private Boolean getPasswordStatus()
	{
		// An empty password never matches; otherwise both entries must be equal exactly, case
		// included, e.g. "Abc" against "abc" fails.
		return mPassword.getText().toString().length() == 0 ? false : mPassword.getText().toString().compareTo(mPasswordVerify.getText().toString()) == 0; 
	}
	
	private String getDate()
	{
		// DatePicker months are zero-based
		Integer month = mDate.getMonth() + 1;
		Integer year = mDate.getYear();
		
		// Day entry is hidden, always use the first of the month
		return month.toString() + "/01/" + year.toString();
	}

	private String getEmail()
	{
		return mEmail.getText().toString();
	}
	private String getUsername()
	{
		return mUsername.getText().toString();
	}
	private String getPassword()
	{
		return mPassword.getText().toString();
	}

	
	private void onRegisterButtonClicked() 
	{
		// Check if information are valid
		Boolean isCredentialOk = true;
		
		// Check password status
		if (getPasswordStatus())
			mPasswordVerify.getBackground().setColorFilter(null);
		else
		{
			mPasswordVerify.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.DARKEN);	
			isCredentialOk = false;	
		}
		
		// compareToIgnoreCase("") is non-zero exactly when the text is non-empty.
		if (getPassword().compareToIgnoreCase("") != 0)
			mPassword.getBackground().setColorFilter(null);
		else
		{
			mPassword.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.DARKEN); isCredentialOk = false;
		}
		if (getUsername().compareToIgnoreCase("") != 0)
			mUsername.getBackground().setColorFilter(null);
		else
		{
			mUsername.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.DARKEN); isCredentialOk = false;
		}
		if (getEmail().compareToIgnoreCase("") != 0)
			mEmail.getBackground().setColorFilter(null);
		else
		{
			mEmail.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.DARKEN); isCredentialOk = false;
		}
		
		if (isCredentialOk)
		{
			registerAccount();
		}
	}
	
	// Communication with backend
	private void registerAccount()
	{
		mProgress = new ProgressDialog(getActivity());
		// A non-cancelable progress dialog blocks input until one of the result handlers dismisses
		// it.
		mProgress.setCancelable(false);
		mProgress.setMessage(AnimationishActivity.sActivity.getResources().getString(R.string.registration));
		mProgress.show();
		// Both runnables are invoked on the registration thread, which is why each handler posts
		// to mExportHandler.
		ToonGogglesExport.registerNewUser(getUsername(), getPassword(), getEmail(), getDate(), new Runnable() {
			@Override
			public void run()
			{ // Success
				onRegisterAccountSuccess();
			}
		}, new Runnable() {
			@Override
			public void run()
			{ // Registration failed
				onRegisterAccountFailed();
			}
		});
	}
	
	public void onRegisterAccountSuccess()
	{
		mExportHandler.post(new Runnable() {

			@Override
			public void run() 
			{	
				if (mProgress != null)
					mProgress.dismiss();
				// Fill in login dialog info
				ToonGogglesCredentialQuestionFragment f =
					  (ToonGogglesCredentialQuestionFragment)getFragmentManager().findFragmentByTag(PublishDialogFragment.kTGCredentialFragmentTag);
				// These values were stored by registerNewUser before the success callback ran. The
				// credential fragment must be in the manager under that tag for the cast result to
				// be usable.
				f.setUsername(CredentialRepository.tgUsername);
				f.setPassword(CredentialRepository.tgPassword);
				
				AnimationishActivity.displayStatusToast(true, R.drawable.publishtg, "");																				
			}
		});
		dismiss();
	}
	
	public void onRegisterAccountFailed()
	{
		mExportHandler.post(new Runnable() {
			
			@Override
			public void run()
			{
				if (mProgress != null)
					mProgress.dismiss();
				// Display validation error
				AnimationishActivity.displayStatusToast(false, -1, ToonGogglesExport.mServerErrorMessage);
			}
		});
	}

}
