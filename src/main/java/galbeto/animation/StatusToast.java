/*
 * A toast with a custom layout showing a success or failure icon, an optional logo and an optional
 * message. The setters only store values; show() inflates exportstatustoast and builds the view
 * from them on every call, so setters must run before show().
 */
package galbeto.animation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import galbeto.BoomGoggles.R;

public class StatusToast extends Toast 
{
	/**
	 * Defaults give the failure icon, a hidden logo (-1 means none) and a hidden message (an empty
	 * string hides it).
	 */
	private boolean mExportStatus = false;
	private int mExportLogoID = -1;
	private String mMessage = "";

	public StatusToast(Context context) {
		super(context);
	}

	public void show()
	{
		LayoutInflater inflater = AnimationishActivity.sActivity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.exportstatustoast,
				(ViewGroup) AnimationishActivity.sActivity.findViewById(R.id.toastLayout));

		ImageView statusView = (ImageView)layout.findViewById(R.id.exportStatus);
		if(mExportStatus)
		{
			statusView.setImageResource(R.drawable.success);
		}
		
		else
		{
			statusView.setImageResource(R.drawable.failure);
		}
		
		ImageView logoView = (ImageView)layout.findViewById(R.id.exportLogo);
		if(mExportLogoID != -1)
		{
			logoView.setImageResource(mExportLogoID);
		}
		
		else
		{
			logoView.setVisibility(View.GONE);
		}

		TextView messageView = (TextView)layout.findViewById(R.id.message);
		if(mMessage.length() != 0)
		{
			messageView.setText(mMessage);
		}
		
		else
		{
			messageView.setVisibility(View.GONE);
		}

		setView(layout);
		// The duration is always forced to LENGTH_LONG here, overriding any earlier setDuration
		// call.
		setDuration(Toast.LENGTH_LONG);
		super.show();
	}
	
	public void setExportStatus(boolean status)
	{
		mExportStatus = status;
	}
	
	public void setExportLogo(int logoID)
	{
		mExportLogoID = logoID;
	}
	
	public void setErrorMessage(String message)
	{
		mMessage = message;
	}
}
