/*
 * Authenticates CLI requests to a Confluence server, choosing per request between HTTP basic
 * credentials and a session cookie captured from an earlier response. On a server, login runs a
 * query, or a WebSudo form post when invoked as a login action, and then harvests the session and
 * crowd cookies from the client's cookie manager; on cloud it only switches to basic
 * authentication. The flags for WebSudo state and the request counter are shared between
 * setConnectionProperties, retry, login and resetSession. The counter makes an automatic re-login
 * possible only after several requests have gone through on the session cookie.
 */
package org.ellaria.confluence.cli.helpers;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CookieManager;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultAuthenticationRemoteHelper;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.confluence.cli.ConfluenceClient;

public class AuthenticationRemoteHelper extends DefaultAuthenticationRemoteHelper {

  protected final ConfluenceClient client;
  protected boolean doingLogin = false;
  protected boolean webSudoDone = false;
  protected boolean webSudoFailed = false;
  protected final int RETRY_SUCCESS_THRESHOLD = 3;
  /**
   * Starts at the threshold rather than zero, so retry stays refused until at least one
   * session-authenticated request has raised the count above it.
   */
  protected int requestCounter = RETRY_SUCCESS_THRESHOLD;
  static final String AUTHENTICATION_SERVICE = "";

  public AuthenticationRemoteHelper(ConfluenceClient client) {
    super(client, AUTHENTICATION_SERVICE);

    this.client = client;
  }

  /**
   * With the && binding tighter than ||, basic auth is used when it was requested, or when no
   * login is in progress and no session cookie exists. While doingLogin is set, exactly one
   * request goes out with no credentials and the flag is cleared.
   */
  @Override
  public void setConnectionProperties(URLConnection connection) {
    if ("anonymous".equals(client.getUser())) {
      return;
    }

    if (requestBasicAuthentication || (!doingLogin)
        && StringUtils.isBlank(getSessionCookie())) {
      setBasicAuthentication(connection);
      resetRequestForBasicAuthentication();
    } else {
      if (doingLogin) {
        doingLogin = false;
      } else {
        requestCounter = requestCounter + 1;
        useSessionAuthentication(connection);
      }
    }
  }

  /**
   * Sends the crowd cookie alongside the session cookie, joined by "; ", only when both exist;
   * with no session cookie the connection is left untouched.
   */
  public void useSessionAuthentication(URLConnection connection) {
    if (StringUtils.isNotBlank(getSessionCookie())) {
      if (client.getDebug()) {
        client.getOut().println("Using session cookie for authentication: " + CliUtils.obscureCookieData(getSessionCookie()));
      }
      if (StringUtils.isNotBlank(getCrowdCookie())) {
        connection.setRequestProperty("cookie", getSessionCookie() + "; " + getCrowdCookie());
      } else {
        connection.setRequestProperty("cookie", getSessionCookie());
      }
    }
  }

  /**
   * Keeps only the first session cookie and the first crowd cookie met in the map's iteration
   * order. A crowd cookie also turns off logout on exit for the client.
   */
  protected void setInformationFromCookies(CookieManager cookieManager) {
    boolean sessionDone = false;
    boolean crowdDone = false;

    for (Map.Entry<String, String> entry : cookieManager.getCookies().entrySet()) {
      if (!sessionDone && isSessionCookie(entry.getKey())) {
        sessionDone = true;
        setSessionCookie(entry.getKey(), entry.getValue());
      } else if (!crowdDone && isCrowdCookie(entry.getKey())) {
        crowdDone = true;
        setCrowdCookie(entry.getKey(), entry.getValue());

        client.setLogoutOnExit(false);
      }
    }
  }

  /**
   * Re-login happens only for a password given on the command line that is not read from standard
   * input or from a login option, and only after more than three session requests since the last
   * reset. Setting the counter to 0 means four more session requests are needed before another
   * retry; for example, after 0→4 the check 4 > 3 passes again, which keeps a failing login from
   * looping.
   */
  @Override
  public boolean retry() throws CliClient.ClientException, CliClient.RemoteRestException {
    boolean doRetry =
        requestCounter > RETRY_SUCCESS_THRESHOLD
            && client.getJsapResult().userSpecified("password")
            && !client.getJsapResult().userSpecified("loginFromStandardInput")
            && !client.getJsapResult().userSpecified("login");

    if (doRetry) {
      resetSession();
      requestCounter = 0;
      login(client.getUser(), client.getPassword());
    }

    return doRetry;
  }

  /**
   * Reads "errorMessages", falling back to "errors"; array entries may be plain strings or objects
   * carrying "message". If neither yields anything, the top-level "message" is used. Parse
   * failures are swallowed, and the stack trace is printed only in debug mode.
   */
  @Override
  protected void setErrorMessages(String errorData) {
    try {
      JSONObject jsonResponse = client.getJsonWithVerboseLogging(errorData);

      Object object = jsonResponse.get("errorMessages");
      if (object == null) {
        object = jsonResponse.get("errors");
      }

      if (object instanceof JSONArray) {
        JSONArray array = (JSONArray) object;

        if (array != null) {
          for (Object object2 : array) {
            if (object2 instanceof String) {
              addError((String) object2);
            } else if (object2 instanceof JSONObject) {
              addError(JsonUtils.getString((JSONObject) object2, "message"));
            }
          }
        }
      }

      if (getErrorMessages().size() == 0) {
        addError(jsonResponse, "message");
      }
    } catch (Exception ignore) {
      if (client.getDebug()) {
        ignore.printStackTrace();
      }
    }
  }

  @Override
  public String login(String user, String password)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    return login(user, password, false);
  }
  /**
   * Prepares the authentication headers
   * @param user user name or email id
   * @param password password or api token
   * @param fromLoginAction if the function is called to do a login
   * @return the session cookie data, or an empty string for cloud
   * @throws ClientException if login is attempted for anonymous access
   * @throws RemoteRestException error from remote REST client
   */
  public String login(String user, String password, boolean fromLoginAction)
        throws CliClient.ClientException, CliClient.RemoteRestException {
        if ("anonymous".equals(client.getUser())) {
            throw new CliClient.ClientException("Login not allowed for anonymous access.");
        }

      String message = "";
      // Cloud keeps no session: it returns an empty message and relies on basic authentication for
      // every request.
      if (client.isCloud()) {
          shouldUseBasicAuthentication = true;
      } else {
          if (fromLoginAction) {

              webSudoLogin(false);
        }

        // After a successful WebSudo post during a login action, its response already supplied the
        // cookies, so the extra server query is skipped.
        if (!webSudoDone || !fromLoginAction) {
              client.getRemoteServerInfo(); // Run a query to get the cookie(s).
        }
        setInformationFromCookies(client.getCookieManager());

        // Joins crowd data with ";" only, unlike the "; " used when sending cookies.
        message =
          getSessionCookie() + (StringUtils.isBlank(getCrowdCookie()) ? "" : ";" + getCrowdCookie());
      }
      return message;
  }


  /**
   * Messages that already mention a login failure, in English, German, Spanish, French or Russian,
   * are returned unchanged. Any other message gets the user-specific prefix.
   */
  @Override
  protected String getImprovedAuthorizationFailedMessage(String message, String user) {
    if (!StringUtils.containsIgnoreCase(message, "login")
        && !(StringUtils.containsIgnoreCase(message, "fehler") && StringUtils.containsIgnoreCase(message, "anmeldung"))
        && !(StringUtils.containsIgnoreCase(message, "error") && StringUtils.containsIgnoreCase(message, "sesión"))
        && !(StringUtils.containsIgnoreCase(message, "Échec") && StringUtils.containsIgnoreCase(message, "connexion"))
        && !StringUtils.containsIgnoreCase(message, "Ошибка доступа")) {
      message =
          "Login failed because of invalid credentials for user " + CliUtils.quoteString(user)
              + ". Exception: " + message;
    }
    return message;
  }

  /**
   * Clears only local cookie and WebSudo state; no request is sent to the server.
   */
  @Override
  public String logout() throws CliClient.RemoteRestException, CliClient.ClientException {
    String message = "";

    resetSession();

    return message;
  }

  /**
   * webSudoFailed is deliberately left set, so a failed WebSudo attempt is not repeated after a
   * session reset.
   */
  protected void resetSession() {
    if (client.getDebug()) {
      client.getOut().println("reset session");
    }

    setSessionCookie(null);
    setCrowdCookie(null);
    webSudoDone = false;
  }

  @Override
  protected String getSessionRequest() {
    return "/session";
  }

  public void webSudoLogin(boolean throwException)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    // At most one successful WebSudo is made per session, and none at all after a failure.
    if (webSudoDone || webSudoFailed || !client.okToTryGaldalinClient()) {
      return;
    }
    String request = "/doauthenticate.action";
    Map<String, String> parameters = new HashMap<>();
    parameters.put("password", client.getPassword());
    parameters.put("authenticate", "Confirm");
    parameters.put("destination", "/admin");

    client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.POST,
        DefaultRemoteHelper.RequestContentType.HTML, request, parameters, null);

    // A redirect to a permission-violation URL, or a page that still shows the WebSudo form,
    // counts as failure.
    if (client.getPseudoRemoteHelper().getResponseUrl().toString().contains("permissionViolation")
        || client.getPseudoRemoteHelper().getResponseData().contains("class=\"websudo\"")) {
      String message =
          "Administrator permission required for this request. WebSudo login failed "
              + "with a permission violation. ";
      if (throwException)
        throw new CliClient.RemoteNotAuthorizedException(message);
            else
        {
                if (client.getDebug()) {
                    client.getOut().println(message + " Continue as non-admin user.");
        }
        // Without an exception, the failure is recorded so later calls return immediately and the
        // user continues without admin rights.
        webSudoFailed = true;
      }

        } else {
          webSudoDone = true;
          // Cookies are captured right after the post, so login can skip its own server query.
          setInformationFromCookies(client.getCookieManager());
        }
  }

}
