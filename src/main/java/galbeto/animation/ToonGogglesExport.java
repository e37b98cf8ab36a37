/*
 * Wraps the server's HTTP API for account registration, login and video publishing.
 * registerNewUser, login and publish each start their own background thread. That thread calls the
 * blocking request helpers and reports back through Runnable callbacks or a Handler message, so
 * callers must move UI work to the main thread themselves. Every endpoint is the configured base
 * URL followed by a command name. Every command except register and authenticate sends the auth
 * token kept in CredentialRepository, so a successful login must come before publish does
 * anything. Results are also shared through static state: CredentialRepository fields and
 * mServerErrorMessage, which the registration thread writes before the UI reads it.
 */
package galbeto.animation;

import android.content.res.Resources;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import galbeto.BoomGoggles.R;

public class ToonGogglesExport {

	/**
	 * Reads the base URL from the ToonGogglesURL string resource on every call, so changing that
	 * resource retargets every command. If the resource is missing, it falls back to a built-in
	 * default and logs it. Command names are appended with no separator, so the base is expected
	 * to end with a slash, as the default does.
	 */
	private static String getApiUrl()
	{
		String apiUrl;
		try {
			// Depends on AnimationishActivity.sActivity being set; only a missing resource is
			// caught here.
			apiUrl = AnimationishActivity.sActivity.getResources().getString(R.string.ToonGogglesURL); 
		} 
		catch(Resources.NotFoundException e)
		{
			apiUrl = "http://www.toongoggles.com/";
			Log.i("Toon Googles Export", "Cannot load ToonGoogles URL. Defaulting to " + apiUrl);
		}
		return apiUrl;
	}
	
	// API commands
	private static final String kAuthenticate = "authenticate";
	/**
	 * Each command name is appended to the base URL to form an endpoint path, e.g. base plus
	 * "register".
	 */
	private static final String kRegister = "register"; 
	private static final String kCreateShowForUser = "createshowforuser";
	private static final String kGetShowForUser ="getshowsforuser";
	private static final String kCreateEpisodeForShow = "createepisodeforshow";
	private static final String kGetEpisodesByShowForUser = "getepisodesbyshowforuser";
	
	// Last server error message
	public static String mServerErrorMessage = new String();
	
	// Post parameters
	private static final String kUserName = "username";
	private static final String kPassword = "password";
	private static final String kEmail = "usernameemail";
	private static final String kDateOfBirth = "userdateofbirth";
	/**
	 * Used both as the form field name in authenticated requests and as the JSON key read from the
	 * authenticate response.
	 */
	private static final String kAuthKey = "auth_token";
	private static final String kCreatedWith = "created_with";
	private static final String kShowId = "showid";
	private static final String kEpisodeName = "episode_name";
	private static final String kEpisodeDesc = "episode_description";
	private static final String kEpisodeVideo = "episode_video"; 
	
	// POST response parameters
	private static final String kErrorResponse = "error";
	private static final String kErrorMessage = "message";
	private static final String kShows = "shows";
	/**
	 * Key of the integer id inside each object of the "shows" array.
	 */
	private static final String kId = "id";
	
	// Registers a new account with the specified credentials
	// @callback: method to be called on success
	// @failedCallback: method to be called on error
	public static void registerNewUser(final String username,
			final String password,
			final String email,
			final String dateOfBirth, 
			final Runnable callback, final Runnable failedCallback)
	{
		// The request blocks, so it runs on its own thread; both callbacks are invoked on this
		// thread, not on the UI thread.
		Thread registerThread = new Thread(){
			@Override
			public void run()
			{
				HttpResponse response = register(username, password, email, dateOfBirth);
				// -1 means no response came back at all, because register returns null after a
				// network error; it takes the failure branch like any non-200 status.
				int statusCode = -1;
				if (response != null)
				{
					statusCode = response.getStatusLine().getStatusCode();
				}
				if (statusCode != HttpStatus.SC_OK)
				{
					Log.i("ToonGoggles","Invalid ToonGoggles registration");
					// Cleared first so that a failure whose body cannot be parsed leaves an empty
					// message rather than one from an earlier attempt.
					mServerErrorMessage = "";
					// With a null response, the body read throws and is caught below, so the
					// message stays empty.
					try
					{
						// Catch server error message
						String responseBody = EntityUtils.toString(response.getEntity());
						JSONObject json = new JSONObject(responseBody);
						String s = json.getString(kErrorResponse);
						// The "error" value is itself JSON text, so the string is parsed a second
						// time to reach "message"; e.g. {"error":"{\"message\":\"taken\"}"} yields
						// taken.
						JSONObject err = new JSONObject(s);
						mServerErrorMessage = err.getString(kErrorMessage);
					}
					catch(Exception e) 
					{
						Log.i("ToonGoggles","Error parsing error response: "+ e.getMessage());
					}
					// Runs only after mServerErrorMessage is settled, so the failure handler can
					// display it.
					failedCallback.run();
				}
				else
				{
					// The credentials are stored before callback runs so the success handler can
					// copy them into the login dialog.
					CredentialRepository.tgUsername = username;
					CredentialRepository.tgPassword = password;
					callback.run();
				}
			}
		};
		registerThread.start();
	}
	
	// Authenticate with TG and store the retrieved information for future use.
	public static void login(	final String username,
								final String password,
								final Runnable callback,
								final Runnable failedCallback)
	{																								
		Thread loginThread = new Thread(){
			@Override
			public void run()
			{
				
				HttpResponse response = authenticate(username, password);
				int statusCode = -1;
				if (response != null)
				{
					statusCode = response.getStatusLine().getStatusCode();
				}
				if (statusCode != HttpStatus.SC_OK)
				{
					Log.i("ToonGoggles","Invalid ToonGoggles authentication");
					// Every failed login clears the stored token, so no token from an earlier
					// session survives.
					CredentialRepository.setToonGogglesAuth("");
					failedCallback.run();
				}
				else
				{
					String authKey = "";
					try
					{
						String responseBody = EntityUtils.toString(response.getEntity());
					
						JSONObject json = new JSONObject(responseBody);
						// A missing auth_token key throws and goes to the failure path below.
						authKey = json.getString(kAuthKey);
					}
					catch (Exception e)
					{
						Log.i("ToonGoggles","Error parsing auth response: "+ e.getMessage());
						CredentialRepository.setToonGogglesAuth("");
						failedCallback.run();
						// Returns so the failure callback is not followed by the empty-token check
						// below.
						return;
					}
							
					// A token that is present but empty also counts as a failed login.
					if (authKey == null || authKey.isEmpty())
					{
						CredentialRepository.setToonGogglesAuth("");
						failedCallback.run();
					}
					else
					{
						// This stored token is what getShowsForUser, createShowForUser,
						// createEpisodeForShow and getEpisodesByShowForUser send with their
						// requests.
						CredentialRepository.setToonGogglesAuth(authKey);
						callback.run();
					}
				}
			}
		};
		loginThread.start();
	}
	
	// Publishes the exported file.
	public static void publish(final File exportPath, final Handler mainThreadHandler)
	{
		// Without a valid token, no thread is started and no status message reaches the handler.
		if (CredentialRepository.toonGogglesAuthIsValid())
		{
			Thread uploadThread = new Thread(){
				public void run()
				{
					// createEpisode makes up to three blocking requests (list shows, possibly
					// create a show, upload), hence the background thread.
					boolean success = createEpisode(exportPath);
					if (!success)
					{
						Log.i("ToonGoggles","Cannot create episode.");
					}
					// The outcome goes to the main thread as a Message carrying the success flag,
					// the publish icon and empty text.
					mainThreadHandler.sendMessage(AnimationishActivity.createStatusMessage(success, R.drawable.publishtg, ""));
				}
			};
			uploadThread.start();
		}
	}
	
	// Create an episode with the given path content
	protected static boolean createEpisode(File videoFile)
	{
		boolean success = false;
		// Reuses the user's first existing show; a new show is created only when the listing is
		// empty, fails or cannot be parsed.
		HttpResponse showRes = getShowsForUser(); 
		int showId = getCurrentShowID(showRes);
		if (showId == -1)
		{ // No show yet for the current user
			// The create-show reply is read with the same "shows" parser, so the id is found only
			// if the server answers in that shape.
			showId = createNewShow();
			if (showId == -1)
			{
				return success;
			}
		}
		// Title and description come from CredentialRepository, so they must be set before publish
		// is called.
		String title = CredentialRepository.tgTitle;
		String description = CredentialRepository.tgDescription;
		HttpResponse res = createEpisodeForShow(showId, title, description, videoFile);
		// Only an HTTP 200 counts as success; the response body is not inspected.
		success = res != null && res.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		return success;
	}
	
	
	// Parses a show result structure and return a valid show id
	// @showRes The result expected follows the following protocol: {"shows": [..], etc..}
	// @return A valid showID integer or -1 if not found.
	protected static int getCurrentShowID(HttpResponse showRes)
	{
		// Stays -1 for a null response, a non-200 status, a missing or malformed "shows" field, or
		// an empty array.
		int currentShowId = -1;
		if (showRes != null && showRes.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
		{
			try {
				// Reading the body consumes the response entity, so a given response can be parsed
				// here only once.
				String responseBody = EntityUtils.toString(showRes.getEntity());
				JSONObject json = new JSONObject(responseBody);
				// Take first id when available
				String showArray = json.getString(kShows);
				// The "shows" value is read as text and parsed as an array; e.g.
				// {"shows":[{"id":7},{"id":9}]} yields 7.
				JSONArray shows = new JSONArray(showArray);
				int numShows = shows.length();
				if (numShows > 0)
				{
					// Accept only the first one shown
					JSONObject firstShow = shows.getJSONObject(0);
					currentShowId = firstShow.getInt(kId);
				}
				
			}
			catch (Exception e)
			{
				Log.i("ToonGoggles","Error parsing response: "+e.getMessage());
			}
		}
		return currentShowId;
	}
	
	// Creates a new show for the current user. Id of the shows is used by episode creation.
	protected static int createNewShow()
	{
		// Create a new show
		HttpResponse res = createShowForUser();
		return getCurrentShowID(res);
	}
	
	// Register account with ToonGoggles
	protected static HttpResponse register(final String username,
			final String password,
			final String email, 
			final String dateOfBirth)
	{
		HttpResponse response = null;
		// A new client is built for each request, so no cookies or connections carry over between
		// calls; the user is identified only by the fields sent.
		HttpClient httpClient = new DefaultHttpClient();
		String apiUrl = getApiUrl();
		HttpPost httpPost = new HttpPost(apiUrl + kRegister);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair(kUserName, username));
		nameValuePairs.add(new BasicNameValuePair(kPassword, password));
		nameValuePairs.add(new BasicNameValuePair(kEmail, email));
		nameValuePairs.add(new BasicNameValuePair(kDateOfBirth, dateOfBirth));
		try
		{
		    // Sends the four fields form-urlencoded; an exception here or in execute is logged and
		    // null is returned.
		    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = httpClient.execute(httpPost);
		}
		catch (Exception e)
		{
		    Log.i("HTTP POST - Register", e.getMessage());
		}
		return response;
	}
	
	// Send authentication with ToonGoggles
	protected static HttpResponse authenticate(String username, String password) {
		HttpResponse response = null;
		HttpClient httpClient = new DefaultHttpClient();
		String apiUrl = getApiUrl();
		HttpPost httpPost = new HttpPost(apiUrl + kAuthenticate);
			
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair(kUserName, username));
		nameValuePairs.add(new BasicNameValuePair(kPassword, password));
		try
		{
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = httpClient.execute(httpPost);
		}
		catch (Exception e)
		{
			Log.i("HTTP POST - Authenticate", e.getMessage());
		}
		return response;
	}
	
	// Send a createShowForUser command to ToonGoggles
	protected static HttpResponse createShowForUser()
	{
		HttpClient httpClient = new DefaultHttpClient();
		// create a local execution context
		HttpContext localContext = new BasicHttpContext();
		String apiUrl = getApiUrl();
		HttpPost httpPost = new HttpPost(apiUrl + kCreateShowForUser);
		HttpResponse response = null;
		String generatorName = AnimationishActivity.sActivity.getResources().getString(R.string.app_name);
		try {
			// Unlike register and login, this request is a multipart form carrying the token and
			// the app name as created_with.
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart(kAuthKey, new StringBody(CredentialRepository.tgAuth));
			entity.addPart(kCreatedWith, new StringBody(generatorName));
			httpPost.setEntity(entity);
			
            response = httpClient.execute(httpPost, localContext);
		}
		catch (Exception e)
		{
            Log.i("HTTP POST - Create show", e.getMessage());
		}
		return response;
	}
	
	// Sends a getShowsByUser command to ToonGoggles
	protected static HttpResponse getShowsForUser()
	{
		HttpResponse response = null;
		HttpClient httpClient = new DefaultHttpClient();
		String apiUrl = getApiUrl();
		HttpPost httpPost = new HttpPost(apiUrl + kGetShowForUser);
			
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		// Only the token identifies the user; no username is sent.
		nameValuePairs.add(new BasicNameValuePair(kAuthKey, CredentialRepository.tgAuth));
		try
		{
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = httpClient.execute(httpPost);
		}
		catch (Exception e)
		{
			Log.i("HTTP POST - Get Show", e.getMessage());
		}
		
		return response;
	}
		
	// Sends a createEpisodeForShow to ToonGoggles to create an episode 
	protected static HttpResponse createEpisodeForShow(int showId, String projectTitle, String description, File videoFile)
	{	
		HttpClient httpclient = new DefaultHttpClient();
		// create a local execution context
		HttpContext localContext = new BasicHttpContext();
		String apiUrl = getApiUrl();
		HttpPost httpPost = new HttpPost(apiUrl + kCreateEpisodeForShow);
		HttpResponse response = null;
		try {
			// The video travels as a file part, so the whole upload happens inside execute below.
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart(kAuthKey, new StringBody(CredentialRepository.tgAuth));
			// The show id is sent as decimal text, e.g. 7 becomes "7".
			entity.addPart(kShowId, new StringBody(Integer.toString(showId)));
			entity.addPart(kEpisodeName, new StringBody(projectTitle));
			entity.addPart(kEpisodeDesc, new StringBody(description));
			entity.addPart(kEpisodeVideo, new FileBody(videoFile));
			httpPost.setEntity(entity);
            response = httpclient.execute(httpPost, localContext);
		}
		catch (Exception e)
		{
			Log.i("ToonGoggles", "Cannot create episode: "+ e.getMessage());	
		}
		return response;
	}
	
	// Sends a getEpisodesByShowForUser to ToonGoggles
	protected static HttpResponse getEpisodesByShowForUser(int showId)
	{
		// Unlike the other commands this one is a GET with its parameters in the query string;
		// e.g. token abc and show 7 give getepisodesbyshowforuser?auth_token=abc&showid=7.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair(kAuthKey, CredentialRepository.tgAuth));
		nameValuePairs.add(new BasicNameValuePair(kShowId, Integer.toString(showId)));
		String params = "?";
		// URLEncodedUtils percent-encodes the values as UTF-8, so reserved characters in the token
		// stay intact in the URL.
		params += URLEncodedUtils.format(nameValuePairs, "utf-8"); 
		HttpClient httpClient = new DefaultHttpClient();
		String apiUrl = getApiUrl();
		HttpGet getRequest = new HttpGet(apiUrl+ kGetEpisodesByShowForUser + params);
		HttpResponse response = null;
		try
		{
			response = httpClient.execute(getRequest);
		}
		catch (Exception e)
		{
			Log.i("HTTP GET - Episodes by show", e.getMessage());
		}
		return response;
	}

}
