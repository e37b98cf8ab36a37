/*
 * A frameless dialog of publish buttons. Each button logs an analytics label and then starts one
 * destination: mail, the video or picture gallery, a Facebook upload, publishDropBox, or the
 * YoutubeExport and ToonGogglesExport logins. Six of the seven paths ask
 * AnimationishActivity.sActivity to export first and continue in an
 * ExportProgressFragment.OnExportDone callback that receives the exported File. The static
 * mExportHandler is created in newInstance on the calling thread's looper and is shared by every
 * instance. It carries waiting-state changes, uploads and toasts onto that thread and passes its
 * own messages to AnimationishActivity.handleStatusMessage, so newInstance must run before any
 * path that posts to it.
 */
package galbeto.animation;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import galbeto.BoomGoggles.R;

public class PublishDialogFragment extends DialogFragment 
{	

	public static final int SEND_MAIL_REQUEST_CODE = 123;
	/**
	 * Tags under which loginToonGoggles and loginYoutube show their credential question fragments.
	 */
	public static final String kTGCredentialFragmentTag = "toongogglescredentials";
	public static final String kYoutubeCredentialFragmentTag = "youtubecredentials";
    
    /**
     * Static so that displayResultToast and the export classes it is handed to can reach it
     * without an instance; it is null until newInstance runs, and each newInstance call replaces
     * it.
     */
    static Handler mExportHandler = null;

    /**
     * Builds the fragment with an empty argument bundle and recreates the shared handler; the
     * callback's return value tells the Handler whether handleStatusMessage consumed the message.
     */
    static PublishDialogFragment newInstance()
    {
    	PublishDialogFragment f = new PublishDialogFragment();
    	Bundle args = new Bundle();
    	f.setArguments(args);
        mExportHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return AnimationishActivity.handleStatusMessage(msg);
            }
        });
    	return f;
    }
    
    /**
     * setStyle must be called before the dialog is created, which is why the frameless style is
     * set here rather than in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // remove the dialog frame.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	// With attachToRoot true the inflater returns container itself when it is non-null, so the
    	// later findViewById calls search below that parent.
    	final View v = inflater.inflate(R.layout.publish, container, true);
    	
        getDialog().setCanceledOnTouchOutside(true);
        ThemeSwitcher.applyBackgroundTo(v.findViewById(R.id.publishLayout),false);
        
        // Button visibility and enabled state are set before the listeners are wired; a disabled
        // or GONE button keeps its listener but cannot be clicked.
        manageButtonState(v);
        
        final ImageButton email = (ImageButton)v.findViewById(R.id.emailButton);
        final ImageButton youtube = (ImageButton)v.findViewById(R.id.youtubeButton);
        final ImageButton facebook = (ImageButton)v.findViewById(R.id.publishFacebook);
        final ImageButton dropbox = (ImageButton)v.findViewById(R.id.dropboxButton);
        final ImageButton videoGallery = (ImageButton)v.findViewById(R.id.videoButton);
        final ImageButton pictureGallery = (ImageButton)v.findViewById(R.id.pictureButton);
        final ImageButton toonGoggles = (ImageButton)v.findViewById(R.id.toonGogglesButton);
        
        // Every listener tracks its label first and then starts its publish path, so the event is
        // logged even if that path later fails.
        email.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	AnalyticsManager.trackButtonEventWithLabel(getActivity(),"Publish Mail", 0);
            	sendMail();
            }        	
     	});

        youtube.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	AnalyticsManager.trackButtonEventWithLabel(getActivity(),"Publish Youtube", 0);
            	loginYoutube();
            }        	
     	});

        facebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	AnalyticsManager.trackButtonEventWithLabel(getActivity(),"Publish Facebook", 0);
            	// false selects the video export and upload; the picture path is only chosen when
            	// exportScreenShot is true.
            	publishFacebook(AnimationishActivity.sActivity, false);
            }        	
     	});

        dropbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	AnalyticsManager.trackButtonEventWithLabel(getActivity(),"Publish Dropbox", 0);
            	publishDropBox();
            }        	
     	});   

        videoGallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	AnalyticsManager.trackButtonEventWithLabel(getActivity(),"Publish Video Gallery", 0);
            	publishToVideoGallery();
            }        	
     	});   

        pictureGallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	AnalyticsManager.trackButtonEventWithLabel(getActivity(),"Publish Picture Gallery", 0);
            	publishToPictureGallery();
            }        	
     	});    

        toonGoggles.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	AnalyticsManager.trackButtonEventWithLabel(getActivity(),"Publish ToonGoggles", 0);
            	loginToonGoggles();
            }        	
     	});        
        
        return v;
    }   
    
    // State 0: shown but disabled, 1: shown and enabled, anything else: hidden.
    private static void setButtonState(ImageButton button, int state)
    {
    	if (state == 0)
    	{
    		button.setVisibility(View.VISIBLE);
    		button.setEnabled(false);
    		button.setAlpha(0.4f);
    	}
    	else if (state == 1)
    	{
    		button.setVisibility(View.VISIBLE);
    		button.setEnabled(true);
    		button.setAlpha(1.0f);
    	}
    	else
    	{
    		// A hidden button keeps whatever enabled flag and alpha it already had.
    		button.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Applies publishButtonState by child index of publishLayout, not by button count, so a
     * non-ImageButton child still uses up an array slot. Example: with {1, 0} and three
     * ImageButton children, the first is enabled, the second is dimmed and disabled, and the third
     * is hidden because index 2 is past the array's end.
     */
    private void manageButtonState(View v)
    {  
    	// An empty default means that if the resource is missing, every ImageButton in the layout
    	// ends up hidden.
    	int[] buttonState = new int[0];
    
        try
    	{
    		 buttonState = AnimationishActivity.sActivity.getResources().getIntArray(R.array.publishButtonState);
    	}
    	catch (Resources.NotFoundException e)
    	{
    		Log.i("Resources", e.getMessage());
    	}
    	
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.publishLayout);
        
        for (int i = 0; i < layout.getChildCount(); ++i)
    	{
    		View currentView = layout.getChildAt(i);    
    		Class<? extends View> viewClass  = currentView.getClass();
    		
    		// An exact class comparison, so ImageButton subclasses are skipped and keep their
    		// layout-defined state.
    		if (viewClass  == ImageButton.class)
    		{
    			if (i < buttonState.length)
    			{
    				setButtonState((ImageButton)currentView, buttonState[i]);
    			}
    			else
    				setButtonState((ImageButton)currentView, -1);
    		}
    	}
    }
    
    /**
     * Ensures an open active Session before running callback. If a session is already open, the
     * callback runs at once on this thread with a null state and exception. Otherwise a publish
     * login with video_upload and photo_upload permissions is started, and the SDK calls the
     * callback as the session state changes.
     */
    void startFacebookSession(Activity activity, Session.StatusCallback callback)
    {
    	Session session = Session.getActiveSession();
        // A missing or closed active session is replaced with a fresh one.
        if (session == null || session.getState().isClosed()) {
            session = new Session.Builder(activity).build();
            Session.setActiveSession(session);
        }
        if (!session.isOpened()) {
            // Open a new facebook session.
            Session.OpenRequest openRequest = new Session.OpenRequest(activity);
          
            
            // SUPPRESS_SSO makes the login use the SDK's web dialog instead of single sign-on
            // through an installed app.
            openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
        	openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
        	
        	openRequest.setPermissions(Arrays.asList("video_upload", "photo_upload"));
        	openRequest.setCallback(callback);
        	
        	session = new Session.Builder(activity).build();
            Session.setActiveSession(session);
            session.openForPublish(openRequest);            
        }
        else
        {
			// Because state is null here, callbacks must test session.isOpened(), as the one in
			// publishFacebook does.
			callback.call(session, null, null);
        }
    }
    
    /**
     * Closes the dialog first, then exports and uploads once the session reports open; callbacks
     * for sessions that are not open, such as a cancelled login, do nothing.
     */
    void publishFacebook(Activity activity, final boolean exportScreenShot)
    {
    	dismiss();
    	
    	startFacebookSession(activity, new  Session.StatusCallback() {
					
			@Override
			public void call(Session session, SessionState state,Exception exception) {			
				if (session.isOpened())
				{
					if (exportScreenShot)
						publishFacebookPicture(session);
					else
						publishFacebookVideo(session);
				}				
			}
		});
    }
    
    /**
     * Exports the animation video. In onDone, the waiting state and the upload are posted to
     * mExportHandler, so both run on the handler's thread in that order.
     */
    private void publishFacebookVideo(final Session session)
    {
    	AnimationishActivity.sActivity.publishWithCallback(new ExportProgressFragment.OnExportDone()
		{
			@Override
			public void onDone(final File exportPath) 
			{
				mExportHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						AnimationishActivity.sActivity.enableExportWaitingState();
						uploadVideoToFacebook(session, exportPath);
					}
				});
			}
		});    	
    }
    
    /**
     * Same flow as publishFacebookVideo, but the file comes from the picture-gallery export and is
     * uploaded as a photo.
     */
    private void publishFacebookPicture(final Session session)
    {
    	AnimationishActivity.sActivity.publishToPictureGalleryWithCallback(new ExportProgressFragment.OnExportDone()
		{
			@Override
			public void onDone(final File pathToPicture) 
			{
				mExportHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						AnimationishActivity.sActivity.enableExportWaitingState();
						uploadPictureToFacebook(session, pathToPicture);
					}
				});
			}
		});    	
    }
    
    /**
     * Builds an upload request for the exported file and runs it on a RequestAsyncTask. On
     * completion it clears the waiting state and shows the status toast, with success meaning
     * response.getError() is null. If the file cannot be opened, only a log line is written.
     */
    private void uploadVideoToFacebook(Session session, File exportedVideo)
    {
    	Request videoRequest;
		try {
			videoRequest = Request.newUploadVideoRequest(session, exportedVideo, new Request.Callback() {  
	    	    @Override  
	    	    public void onCompleted(Response response) {  
	    	    	AnimationishActivity.sActivity.disableExportWaitingState();
	    	    	AnimationishActivity.displayStatusToast(response.getError() == null, R.drawable.facebook,"");
	    	    }
	    	});

			RequestAsyncTask task = new RequestAsyncTask(videoRequest);
	    	task.execute();
		} catch (FileNotFoundException e) {
			Log.i("FacebookExport", "Video file not found");
		}
    }
    
    /**
     * Photo counterpart of uploadVideoToFacebook, with the same completion toast and missing-file
     * logging.
     */
    private void uploadPictureToFacebook(Session session, File exportedPicture)
    {
    	Request pictureRequest;
		try {
			pictureRequest = Request.newUploadPhotoRequest(session, exportedPicture, new Request.Callback() {  
	    	    @Override  
	    	    public void onCompleted(Response response) {  
	    	    	AnimationishActivity.sActivity.disableExportWaitingState();
	    	    	AnimationishActivity.displayStatusToast(response.getError() == null, R.drawable.facebook,"");
	    	    }
	    	});

			RequestAsyncTask task = new RequestAsyncTask(pictureRequest);
	    	task.execute();
		} catch (FileNotFoundException e) {
			Log.i("FacebookExport", "Picture file not found");
		}
    }

    /**
     * The waiting state is posted to the handler before the export begins; YoutubeExport.publish
     * is given the exported file and the shared handler.
     */
    void publishYoutube()
    {    	    	
		mExportHandler.post(new Runnable() {
			@Override
			public void run() {
				AnimationishActivity.sActivity.enableExportWaitingState();
			}
		});

		AnimationishActivity.sActivity.publishWithCallback(new ExportProgressFragment.OnExportDone()
		{
			@Override
			public void onDone(final File exportPath) {
				YoutubeExport.publish(exportPath, mExportHandler);
			}
		});
    }
    
    /**
     * With a valid stored auth, the dialog closes and publishing starts at once. Otherwise a
     * credential prompt opens, prefilled with the saved username and an empty password, and its
     * callback performs the login.
     */
    void loginYoutube() 
    {
    	if(CredentialRepository.youtubeAuthIsValid())
    	{
    		dismiss();
            publishYoutube();
    	}
    	else
    	{
	    	final YoutubeCredentialQuestionFragment questionFragment = 
	    			YoutubeCredentialQuestionFragment.newInstance(AnimationishActivity.sActivity);
	    	
	    	questionFragment.setUsername(CredentialRepository.youtubeUsername);
	    	questionFragment.setPassword("");
	    	questionFragment.setCallback(new Runnable()
	    	{
	    		@Override
	    		public void run()
	    		{
	    			final String username = questionFragment.getUsername();
	    			final String password = questionFragment.getPassword();
	    			
	    			// The typed credentials replace the stored ones and the stored auth is reset
	    			// to empty before login. Preferences are saved at this point, so the new
	    			// username and password persist whether or not the login succeeds.
	    			CredentialRepository.youtubePassword = password;
        			CredentialRepository.youtubeUsername = username;
        			CredentialRepository.setYoutubeAuth("");
        			
        			AnimationishActivity.mProject.savePreferences();
        			
	        		// The first Runnable runs on successful login and closes this dialog before
	        		// publishing; the second shows a failure toast through the handler and leaves
	        		// this dialog open.
	        		YoutubeExport.login(username, password, new Runnable()
	        		{
	        			@Override
	        			public void run()
	        			{
	                		dismiss();
	                        publishYoutube();
	        			}
	        		},
	        		new Runnable()
	        		{
	        			@Override
	        			public void run()
	        			{
	        				displayResultToast(false, R.drawable.youtube,"");
	        			}
	        		});
	    		}
	    	});
	    	questionFragment.show(getFragmentManager(), kYoutubeCredentialFragmentTag);    	
    	}
    } 
    
    /**
     * Unlike loginYoutube, this always shows the credential prompt, even when an auth is already
     * stored.
     */
    void loginToonGoggles()
    {
    	final ToonGogglesCredentialQuestionFragment questionFragment = 
    			ToonGogglesCredentialQuestionFragment.newInstance(AnimationishActivity.sActivity);
    	
    	questionFragment.setUsername(CredentialRepository.tgUsername);
    	questionFragment.setPassword("");
    	questionFragment.setCallback(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			final String username = questionFragment.getUsername();
    			final String password = questionFragment.getPassword();
    			
    			// Same store, reset, save and login sequence as the prompt callback in
    			// loginYoutube.
    			CredentialRepository.tgPassword = password;
    			CredentialRepository.tgUsername = username;
    			CredentialRepository.setToonGogglesAuth("");
    			
    			AnimationishActivity.mProject.savePreferences();
    			
        		ToonGogglesExport.login(username, password, new Runnable()
        		{
        			@Override
        			public void run()
        			{
                		dismiss();
                        publishToonGoggles();
        			}
        		},
        		new Runnable()
        		{
        			@Override
        			public void run()
        			{
        				displayResultToast(false, R.drawable.publishtg, "");
        			}
        		});
    		}
    	});
    	questionFragment.show(getFragmentManager(), kTGCredentialFragmentTag);
    } 
    
    /**
     * Mirrors publishYoutube, but passes the exported file and the shared handler to
     * ToonGogglesExport.publish.
     */
    void publishToonGoggles()
    {
    	mExportHandler.post(new Runnable()
    	{
			@Override
			public void run()
			{
				AnimationishActivity.sActivity.enableExportWaitingState();
			}
    	});
		AnimationishActivity.sActivity.publishWithCallback(new ExportProgressFragment.OnExportDone()
		{
			@Override
			public void onDone(final File exportPath) 
			{
				ToonGogglesExport.publish(exportPath, mExportHandler);
			}
		});
    } 

    /**
     * The dialog is not dismissed here. After export, an ACTION_SEND intent carrying the file as
     * EXTRA_STREAM is opened through a chooser started from this fragment.
     */
    void sendMail()
    {
    	AnimationishActivity.sActivity.publishWithCallback(new ExportProgressFragment.OnExportDone()
		{
			@Override
			public void onDone(final File exportPath) 
			{
				Resources resources = AnimationishActivity.sActivity.getResources();
				
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {""}); 
				// getString with a format argument runs String.format on the resource, so
				// "Animation" only appears if the resource has a placeholder; extra arguments are
				// ignored.
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, resources.getString(R.string.emailSubject,"Animation")); 
				String animation = resources.getString(R.string.emailContent,"Please look at this animation done in ");
				String appName = AnimationishActivity.sActivity.getResources().getString(R.string.app_name);
				// The app name is appended after a single space, e.g. body "Look" and app name "X"
				// give "Look X".
				animation = animation + " " + appName;
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, animation);
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(exportPath));
				startActivity(Intent.createChooser(emailIntent,resources.getString(R.string.sendMail,"Send mail...")));
				// deleteOnExit only deletes when the virtual machine terminates normally, so the
				// attachment is still present while the mail app reads it.
				exportPath.deleteOnExit();
			}
		});
    } 

    /**
     * Closes the dialog and hands the whole dropbox path to the activity; no export callback is
     * involved here.
     */
    void publishDropBox()
    {
    	dismiss();
    	AnimationishActivity.sActivity.publishDropBox();
    } 

    /**
     * Closes the dialog and exports to the video gallery. onDone posts to mMainGLView, so the scan
     * and the viewer launch run on the UI thread. The scan is asynchronous and the viewer is
     * started without waiting for it.
     */
    void publishToVideoGallery()
    {
    	dismiss();
    	AnimationishActivity.sActivity.publishToVideoGalleryWithCallback(new ExportProgressFragment.OnExportDone()    	
        {
			@Override
			public void onDone(final File exportPath) 
			{	
			    AnimationishActivity.mMainGLView.post(new Runnable() 
			    {
			        @Override
			        public void run() 
			        {
	    				scanFile(exportPath.toString());

	    				Intent intent = new Intent();
	    			    intent.setAction (android.content.Intent.ACTION_VIEW);
	    			    intent.setDataAndType (Uri.parse("file://" + String.valueOf(exportPath)), "video/*");
	    			    AnimationishActivity.sActivity.startActivity(intent);
			        }
			    });
			}
        });
    } 

    void publishToPictureGallery()
    {
    	dismiss();
    	AnimationishActivity.sActivity.publishToPictureGalleryWithCallback(new ExportProgressFragment.OnExportDone()
        {
			@Override
			public void onDone(final File exportPath) 
			{	
			    AnimationishActivity.mMainGLView.post(new Runnable() 
			    {
			        @Override
			        public void run() 
			        {
	    				scanFile(exportPath.toString());

	    				Intent intent = new Intent();
	    			    intent.setAction (android.content.Intent.ACTION_VIEW);
	    			    intent.setDataAndType (Uri.parse("file://" + String.valueOf(exportPath)), "image/*");
	    			    AnimationishActivity.sActivity.startActivity(intent);
			        }
			    });
			}
        });
    } 
    
    /**
     * Posting to mExportHandler lets the login failure Runnables call this from any thread; it
     * needs newInstance to have created the handler.
     */
    static void displayResultToast(final Boolean state, final int resID, final String message)
    {
    	mExportHandler.post(new Runnable()
        {
			@Override
			public void run()
			{
				AnimationishActivity.displayStatusToast(state, resID, message);
			}
    		
    	});
    }
    
	/**
	 * Asks the media scanner to index one path. A null MIME type array lets the scanner infer the
	 * type from the file extension, and the listener only logs the path and the resulting uri.
	 */
	private static void scanFile(String path) 
	{  
	    MediaScannerConnection.scanFile(AnimationishActivity.sActivity, new String[] { path }, null,  
	            new MediaScannerConnection.OnScanCompletedListener() 
	            {  
	                public void onScanCompleted(String path, Uri uri) 
	                {  
	                    Log.i("ExternalStorage", "Scanned " + path + ":");  
	                    Log.i("ExternalStorage", "-> uri=" + uri);  
	                }  
	            });  
	} 
}
