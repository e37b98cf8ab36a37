/*
 * Talks to the upload service over HTTP, each call on its own thread. login posts the account
 * form, takes the token from the Auth= line of a 200 reply and stores it in CredentialRepository,
 * then runs one of its two callbacks on that worker thread. publish, when a token is present,
 * posts the file with that token. It reports the outcome as a status message to the given handler,
 * which is how the activity's toast and waiting indicator learn of it. The URLs come from string
 * resources read through the activity.
 */
package galbeto.animation;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import galbeto.BoomGoggles.R;

public class YoutubeExport {

	private static final String kAuthPrefix = "Auth=";

	private static String getUrl(int id)
	{
		// Reads sActivity, so it relies on the activity's onCreate having run.
		return AnimationishActivity.sActivity.getResources().getString(id);
	}

	// Logs in with ClientLogin and stores the auth token for the uploads.
	// @callback: method to be called on success
	// @failedCallback: method to be called on error
	public static void login(final String username,
			final String password,
			final Runnable callback,
			final Runnable failedCallback)
	{
		Thread loginThread = new Thread(){
			@Override
			public void run()
			{
				// Stays empty on a non-200 reply, on any exception, or when no line starts with
				// Auth=. If several lines match, the last one wins.
				String authKey = "";
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(getUrl(R.string.YoutubeLoginURL));
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("Email", username));
				nameValuePairs.add(new BasicNameValuePair("Passwd", password));
				nameValuePairs.add(new BasicNameValuePair("service", "youtube"));
				try
				{
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse response = httpClient.execute(httpPost);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					{
						for (String line : EntityUtils.toString(response.getEntity()).split("\n"))
						{
							if (line.startsWith(kAuthPrefix))
							{
								authKey = line.substring(kAuthPrefix.length()).trim();
							}
						}
					}
				}
				catch (Exception e)
				{
					Log.i("HTTP POST - Youtube login", "" + e.getMessage());
				}
				// Stored even when empty, which clears an earlier token after a failed login.
				CredentialRepository.setYoutubeAuth(authKey);
				if (authKey.isEmpty())
				{
					// Both callbacks run on this worker thread, not on the UI thread.
					failedCallback.run();
				}
				else
				{
					callback.run();
				}
			}
		};
		loginThread.start();
	}

	// Uploads the exported file and reports the result to the handler.
	public static void publish(final File exportPath, final Handler mainThreadHandler)
	{
		// Without a token, no thread starts and no message is sent, so the handler hears nothing.
		if (CredentialRepository.youtubeAuthIsValid())
		{
			Thread uploadThread = new Thread(){
				public void run()
				{
					boolean success = false;
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(getUrl(R.string.YoutubeUploadURL));
					httpPost.setHeader("Authorization", "GoogleLogin auth=" + CredentialRepository.youtubeAuth);
					httpPost.setHeader("Slug", exportPath.getName());
					httpPost.setEntity(new FileEntity(exportPath, "video/mp4"));
					try
					{
						// Only a 201 Created reply counts as success.
						success = httpClient.execute(httpPost).getStatusLine().getStatusCode() == HttpStatus.SC_CREATED;
					}
					catch (Exception e)
					{
						Log.i("HTTP POST - Youtube upload", "" + e.getMessage());
					}
					// Always sent, success or not, with the service logo and an empty message.
					mainThreadHandler.sendMessage(AnimationishActivity.createStatusMessage(success, R.drawable.youtube, ""));
				}
			};
			uploadThread.start();
		}
	}
}
