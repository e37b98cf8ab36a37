/*
 * Stand-in for the Toon Goggles and YouTube web services, which can't be reached from here: one
 * small HTTP server on this machine, at the address that stubs/res/values/services.xml gives the
 * app. Toon Goggles, under /tg/: accounts, tokens, shows and episodes (with the uploaded video's
 * bytes), kept while it runs. YouTube, under /youtube/: ClientLogin against the accounts in
 * stubs/youtube-accounts.properties, and uploads, kept by their Slug.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class WebServices implements HttpHandler
{
  public static final int kPort = 18765;
  private static final String kYoutubeAccounts = "stubs/youtube-accounts.properties";
  private static HttpServer sServer;

  private final Map<String, String> mPasswords = new HashMap<String, String>();
  private final Map<String, String> mTokens = new HashMap<String, String>();
  /** Per show id, its owner; per episode, {show id, name, description, video}. */
  private final List<String> mShowOwners = new ArrayList<String>();
  private final List<Object[]> mEpisodes = new ArrayList<Object[]>();
  private final Map<String, String> mYoutubeTokens = new HashMap<String, String>();
  private static final Map<String, byte[]> sYoutubeUploads = new HashMap<String, byte[]>();

  /** Starts the server once; a server already on the port is left to answer. */
  public static synchronized void start() throws IOException
  {
    if (sServer != null)
      return;
    try
    {
      sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), kPort), 0);
    }
    catch (BindException e)
    {
      return;
    }
    sServer.createContext("/", new WebServices());
    sServer.start();
  }

  public static byte[] youtubeUpload(String slug)
  {
    synchronized (sYoutubeUploads)
    {
      return sYoutubeUploads.get(slug);
    }
  }

  public static void main(String[] args) throws IOException
  {
    start();
  }

  public synchronized void handle(HttpExchange exchange) throws IOException
  {
    byte[] body = readAll(exchange.getRequestBody());
    String path = exchange.getRequestURI().getPath();
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    Map<String, byte[]> params = new HashMap<String, byte[]>();
    parseForm(exchange.getRequestURI().getRawQuery(), params);
    if (type != null && type.startsWith("multipart/form-data"))
      parseMultipart(body, "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0], params);
    else if (type != null && type.startsWith("application/x-www-form-urlencoded"))
      parseForm(new String(body, StandardCharsets.ISO_8859_1), params);

    if (path.startsWith("/youtube/"))
      youtube(exchange, path.substring(9), params, body);
    else if (path.startsWith("/tg/"))
      toonGoggles(exchange, path.substring(4), params);
    else
      answer(exchange, 404, error("Unknown address"));
  }

  private void toonGoggles(HttpExchange exchange, String command, Map<String, byte[]> params) throws IOException
  {
    String user = mTokens.get(text(params, "auth_token"));
    if (command.equals("register"))
    {
      String username = text(params, "username");
      if (username.isEmpty() || text(params, "password").isEmpty() || text(params, "usernameemail").isEmpty())
        answer(exchange, 400, error("User name, password and e-mail are needed"));
      else if (mPasswords.containsKey(username))
        answer(exchange, 409, error("The user name " + username + " is taken"));
      else
      {
        mPasswords.put(username, text(params, "password"));
        answer(exchange, 200, "{\"username\":" + quote(username) + "}");
      }
    }
    else if (command.equals("authenticate"))
    {
      String username = text(params, "username");
      if (!mPasswords.containsKey(username) || !mPasswords.get(username).equals(text(params, "password")))
        answer(exchange, 401, error("Wrong user name or password"));
      else
      {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, username);
        answer(exchange, 200, "{\"auth_token\":" + quote(token) + "}");
      }
    }
    else if (user == null)
      answer(exchange, 401, error("Unknown token"));
    else if (command.equals("getshowsforuser"))
      answer(exchange, 200, showsOf(user));
    else if (command.equals("createshowforuser"))
    {
      mShowOwners.add(user);
      answer(exchange, 200, "{\"shows\":[{\"id\":" + mShowOwners.size() + "}]}");
    }
    else if (command.equals("createepisodeforshow") || command.equals("getepisodesbyshowforuser"))
    {
      int show = Integer.parseInt("0" + text(params, "showid").replaceAll("\\D", ""));
      if (show < 1 || show > mShowOwners.size() || !mShowOwners.get(show - 1).equals(user))
        answer(exchange, 404, error("Unknown show"));
      else if (command.equals("getepisodesbyshowforuser"))
        answer(exchange, 200, episodesOf(show));
      else if (params.get("episode_video") == null)
        answer(exchange, 400, error("No video"));
      else
      {
        mEpisodes.add(new Object[] { show, text(params, "episode_name"), text(params, "episode_description"), params.get("episode_video") });
        answer(exchange, 200, "{\"id\":" + mEpisodes.size() + "}");
      }
    }
    else
      answer(exchange, 404, error("Unknown command"));
  }

  private String showsOf(String user)
  {
    StringBuilder json = new StringBuilder("{\"shows\":[");
    for (int i = 0; i < mShowOwners.size(); ++i)
    {
      if (mShowOwners.get(i).equals(user))
        json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(i + 1).append("}");
    }
    return json.append("]}").toString();
  }

  private String episodesOf(int show)
  {
    StringBuilder json = new StringBuilder("{\"episodes\":[");
    for (int i = 0; i < mEpisodes.size(); ++i)
    {
      Object[] e = mEpisodes.get(i);
      if (e[0].equals(show))
        json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(i + 1)
            .append(",\"name\":").append(quote((String) e[1])).append(",\"description\":").append(quote((String) e[2]))
            .append(",\"size\":").append(((byte[]) e[3]).length).append("}");
    }
    return json.append("]}").toString();
  }

  private void youtube(HttpExchange exchange, String command, Map<String, byte[]> params, byte[] body) throws IOException
  {
    if (command.equals("login"))
    {
      Properties accounts = new Properties();
      InputStream in = new FileInputStream(kYoutubeAccounts);
      try
      {
        accounts.load(in);
      }
      finally
      {
        in.close();
      }
      String email = text(params, "Email");
      // The password is checked against stubs/youtube-accounts.properties, whose keys are the
      // e-mail addresses, rather than against a Google account.
      if (!text(params, "service").equals("youtube") || !text(params, "Passwd").equals(accounts.getProperty(email)))
      {
        answer(exchange, 403, "Error=BadAuthentication\n");
        return;
      }
      String token = UUID.randomUUID().toString();
      mYoutubeTokens.put(token, email);
      // One token is returned as SID, LSID and Auth alike, while Google's ClientLogin gave three
      // different values; the upload branch below reads only the one after "GoogleLogin auth=".
      answer(exchange, 200, "SID=" + token + "\nLSID=" + token + "\nAuth=" + token + "\n");
    }
    else if (command.equals("upload"))
    {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      String slug = exchange.getRequestHeaders().getFirst("Slug");
      // Only the ClientLogin token and the Slug header are checked here; YouTube's upload API also
      // needed a developer key in an X-GData-Key header, which this never reads.
      if (auth == null || !auth.startsWith("GoogleLogin auth=") || !mYoutubeTokens.containsKey(auth.substring(17)) || slug == null)
      {
        answer(exchange, 401, "Error=NotAuthorized\n");
        return;
      }
      synchronized (sYoutubeUploads)
      {
        sYoutubeUploads.put(slug, body);
      }
      // The reply holds only the Slug as the entry's title, far less than YouTube's Atom entry
      // with the new video's id and links.
      answer(exchange, 201, "<entry><title>" + slug + "</title></entry>");
    }
    else
      answer(exchange, 404, "Error=Unknown\n");
  }

  private static String text(Map<String, byte[]> params, String name)
  {
    byte[] value = params.get(name);
    return (value == null) ? "" : new String(value, StandardCharsets.UTF_8);
  }

  private static String error(String message)
  {
    return "{\"error\":{\"message\":" + quote(message) + "}}";
  }

  private static String quote(String s)
  {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
  }

  private static void answer(HttpExchange exchange, int status, String body) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }

  private static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0;)
      out.write(buffer, 0, n);
    return out.toByteArray();
  }

  private static void parseForm(String form, Map<String, byte[]> params) throws IOException
  {
    if (form == null || form.isEmpty())
      return;
    for (String pair : form.split("&"))
    {
      int eq = pair.indexOf('=');
      String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
      params.put(name, value.getBytes(StandardCharsets.UTF_8));
    }
  }

  /** Each part between boundaries: its headers, a blank line, then its bytes up to the CRLF. */
  private static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> params)
  {
    String text = new String(body, StandardCharsets.ISO_8859_1);
    int at = text.indexOf(boundary);
    while (at >= 0)
    {
      int next = text.indexOf(boundary, at + boundary.length());
      int headersEnd = text.indexOf("\r\n\r\n", at);
      if (next < 0 || headersEnd < 0 || headersEnd > next)
        break;
      String headers = text.substring(at, headersEnd);
      int name = headers.indexOf("name=\"");
      if (name >= 0)
      {
        String key = headers.substring(name + 6, headers.indexOf('"', name + 6));
        byte[] value = new byte[Math.max(0, next - 2 - (headersEnd + 4))];
        System.arraycopy(body, headersEnd + 4, value, 0, value.length);
        params.put(key, value);
      }
      at = next;
    }
  }
}
