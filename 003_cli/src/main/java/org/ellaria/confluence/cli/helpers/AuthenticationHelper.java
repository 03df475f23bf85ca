package org.ellaria.confluence.cli.helpers;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultAuthenticationHelper;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;

/**
 * Helper class for authentication related methods and properties.
 */
public class AuthenticationHelper extends DefaultAuthenticationHelper
{

    /** CLI support. */
    protected final ConfluenceClient client;

    /** Authentication helper URI, i.e. the part after the root context. */
    static final String AUTHENTICATION_SERVICE = ""; // Authentication calls do not use root context service

    /**
     * Create a new authentication helper object.
     *
     * @param client CLI support
     */
    public AuthenticationHelper(ConfluenceClient client)
    {
        super(client, AUTHENTICATION_SERVICE);
        this.client = client;
    }


    /**
     * Set the required request properties, including authentication, for the connection.
     *
     * <p>Anonymous requests get no authentication.</p>
     *
     * <p>Basic authentication is used if it was requested or if there is no session cookie yet outside of a login.</p>
     *
     * <p>During a login, the first request after setup only clears the login mode; otherwise session cookies are used.</p>
     *
     * @param connection URL connection
     */
    @Override
    public void setConnectionProperties(URLConnection connection)
    {
        if (!"anonymous".equals(client.getUser())) // use no authentication for anonymous requests
        {
            // Basic authentication is sent when it was explicitly requested, or when no session
            // cookie exists yet and no login is in progress; && binds tighter than ||, so a
            // pending basic request wins even during a login.
            if (requestBasicAuthentication || !doingLogin && StringUtils.isBlank(getSessionCookie())) // no session ID cookie yet
                { // even if called in doingLogin mode
                setBasicAuthentication(connection); // set authentication and proceed with the request
                // The request flag is cleared right after use, so only this one request is forced
                // onto basic authentication.
                resetRequestForBasicAuthentication();
            }
            else
            {
                // During a login, the first request through here only clears the flag; it neither
                // sends cookies nor counts, because the session cookies are not collected yet.
                if (doingLogin)
                    doingLogin = false; // remaining session cookies not set yet
                else
                {
                    // Only requests that run on session cookies are counted; retry() reads this
                    // counter to decide whether a re-login is worthwhile.
                    requestCounter++; // requests to create a login session must not count here
                    useSessionAuthentication(connection); // set the session cookies
                }
            }
        }
    }

    /**
     * Try to log in again for a new login session.
     *
     * @return true, if a retry is to be done, false if no retry is done
     * @throws org.ellaria.common.cli.CliClient.RemoteRestException if an error occurred with a REST request
     * @throws CliClient.ClientException if an unspecified error occurred
     */
    @Override
    public boolean retry() throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // A re-login is attempted only after more than 3 session requests (so a fresh session that
        // fails is not retried in a loop), and only when the password came from the password
        // option rather than standard input or a login action.
        boolean doRetry =
            requestCounter > 3
            && client.getJsapResult().userSpecified("password") && !client.getJsapResult().userSpecified("loginFromStandardInput") && !client.getJsapResult().userSpecified("login");

        if (doRetry)
        {
            // Try a re-login as before the first request, but without setting any configuration parameters

            resetSession();
            // The counter is reset before login so the requests made by the new login start from
            // zero.
            requestCounter = 0;

            login(client.getUser(), client.getPassword());
        }
        return doRetry;
    }

    /**
     * Set response error messages.
     *
     * @param errorData response error data
     */
    @Override
    protected void setErrorMessages(String errorData)
    {
        try
        {
            JSONObject jsonResponse = client.getJsonWithVerboseLogging(errorData);

            // "errorMessages" takes precedence; "errors" is read only when that key is absent, not
            // when it is empty.
            Object object = jsonResponse.get("errorMessages");

            if (object == null)
                object = jsonResponse.get("errors");

            if (object instanceof JSONArray)
            {
                JSONArray array = (JSONArray) object;

                // This check cannot fail after the instanceof test above, since instanceof is
                // false for null.
                if (array != null)
                {
                    for (Object element : array)
                        if (element instanceof String)
                            addError((String) element);
                        else if (element instanceof JSONObject)
                            addError(JsonUtils.getString((JSONObject) element, "message"));
                }
            }
            // The top-level "message" is used only when no array entry produced an error, so it
            // does not duplicate them.
            if (getErrorMessages().size() == 0)
                addError(jsonResponse, "message");
        }
        catch (Exception ignore)
        {
            // Unparsable error data leaves the error list unchanged; the stack trace is printed
            // only in debug mode.
            if (client.getDebug())
                ignore.printStackTrace();
        }
    }

    /**
     * Log in the user.
     *
     * @param user user login name to be used for all requests
     * @param password user password
     * @return exception message
     * @throws org.ellaria.common.cli.CliClient.RemoteRestException if an error occurred with a REST request
     * @throws CliClient.ClientException if an unspecified error occurred
     */
    @Override
    public String login(String user, String password)
    throws CliClient.ClientException, CliClient.RemoteRestException
    {
        return login(user, password, false);
    }

    /**
     * Log in the user.
     *
     * @param user user login name to be used for all requests
     * @param password user password
     * @param fromLoginAction true if the login is requested by a CLI call
     * @return exception message
     * @throws org.ellaria.common.cli.CliClient.RemoteRestException if an error occurred with a REST request
     * @throws CliClient.ClientException if an unspecified error occurred
     */
    public String login(String user, String password, boolean fromLoginAction)
    throws CliClient.ClientException, CliClient.RemoteRestException
    {
        if ("anonymous".equals(client.getUser()))
            throw new CliClient.ClientException("Login not allowed for anonymous access.");
        String message = "";
        // Cloud addresses get no session; every request then uses basic authentication and the
        // returned message stays empty.
        if (client.isCloudAddress()) // use simple authentication for cloud
            shouldUseBasicAuthentication = true; // pseudo-login
        else
        {
            if (fromLoginAction)
                webSudoLogin(false);

            // A successful WebSudo login from a login action has already created the session, so a
            // second server info request is skipped. Any other case needs this request to obtain
            // session cookies.
            if (!webSudoDone || !fromLoginAction) // avoid two session requests
                client.getRemoteServerInfo(); // create a session

            // Cookies are read after the session request so the message below reflects the new
            // session.
            setInformationFromCookies(client.getCookieManager());

            message = getAllSessionCookies();
        }
        return message;
    }

    /**
     * Get an improved authorization failed message.
     *
     * @param message original error message received from the server
     * @param user user login name
     * @return improved error message
     */
    @Override
    protected String getImprovedAuthorizationFailedMessage(String message, String user)
    {
        // Messages that already mention a login failure, matched here in several languages, are
        // returned unchanged; every other message gets the user name and the invalid credentials
        // hint in front.
        if (!(StringUtils.containsIgnoreCase(message, "login") ||
            (StringUtils.containsIgnoreCase(message, "fehler") && StringUtils.containsIgnoreCase(message, "anmeldung")) ||
            (StringUtils.containsIgnoreCase(message, "error") && StringUtils.containsIgnoreCase(message, "sesión")) ||
            (StringUtils.containsIgnoreCase(message, "Échec") && StringUtils.containsIgnoreCase(message, "connexion")) ||
            StringUtils.containsIgnoreCase(message, "Ошибка доступа")))
        {
            message = "Login failed because of invalid credentials for user " + CliUtils.quoteString(user) + ". Exception: " + message;
        }
        return message;
    }

    /**
     * Log out the user.
     *
     * @return exception message
     * @throws org.ellaria.common.cli.CliClient.RemoteRestException if an error occurred with a REST request
     * @throws CliClient.ClientException if an unspecified error occurred
     */
    @Override
    public String logout()
    throws CliClient.RemoteRestException, CliClient.ClientException
    {
        String message = "";
        resetSession(); // reset session data for logout
        return message;
    }

    /**
     * Execute a WebSudo login for REST admin calls.
     *
     * @param throwException if true, throw an exception in case of a failure
     * @throws CliClient.ClientException if an unspecified error occurred
     * @throws CliClient.RemoteRestException if an error occurred with a REST request
     */
    public void webSudoLogin(boolean throwException)
        throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // WebSudo is attempted at most once per helper: success sets webSudoDone, a non-throwing
        // failure sets webSudoFailed, and both stop later calls.
        if (!webSudoDone && !webSudoFailed && client.okToTryGaldalinClient())
        {
            Map<String, String> parameters = new HashMap<String, String>();

            parameters.put("password", client.getPassword());
            parameters.put("authenticate", "Confirm");
            parameters.put("destination", "/admin");
            // The request type, content type, parameters and post data are all set here because
            // the helper may still carry the settings of the previous request.
            setRequestType(DefaultRequestHelper.RequestType.POST);
            setContentType(DefaultRequestHelper.RequestContentType.HTML);
            setParameters(parameters);
            setPostData((String) null);

            makeRequest("/doauthenticate.action"); // execute a WebSudo request to allow REST calls for administrators

            // A redirect to a permission violation page, or a response that still shows the
            // WebSudo form, means authentication was not granted.
            if (getResponseUrl().toString().contains("permissionViolation")
                || getResponseData().contains("class=\"websudo\""))
            {
                String message =
                    "Administrator permission required for this request. WebSudo login failed with a permission violation. ";

                // Callers doing admin requests pass true so that failure aborts; the login path
                // passes false and continues as a non-admin user.
                if (throwException)
                    throw new CliClient.RemoteNotAuthorizedException(message);
                else
                {
                    if (client.getDebug())
                    {
                        client.getOut().println(message + " Continue as non-admin user.");
                    }
                    webSudoFailed = true;
                }
            }
            else
            {
                webSudoDone = true;
                // The WebSudo response adds cookies that later admin REST calls need, so they are
                // read again here.
                setInformationFromCookies(client.getCookieManager());
            }
        }
    }

    /**
     * Return the session service.
     *
     * @return session service
     */
    @Override
    protected String getSessionRequest()
    {
        return "/session";
    }

}
