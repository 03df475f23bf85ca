package org.ellaria.common.cli.requesthelpers;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CookieManager;
import org.ellaria.common.cli.DefaultRemoteClient;

/**
 * Login of a client: the session that a server info request starts, the session cookies, and the
 * websudo login that administrator requests need. One instance a client, since it keeps whether
 * websudo was done.
 */
public abstract class SharedAuthenticationHelper extends DefaultRequestHelper {

    protected final DefaultRemoteClient client;
    /**
     * Once set, webSudoDone stays set until logout, so the websudo login is sent at most once per
     * session.
     */
    protected boolean webSudoDone;
    /**
     * Logout does not reset webSudoFailed, so after a refused websudo login this helper never
     * tries again.
     */
    protected boolean webSudoFailed;
    protected String sessionCookies = "";

    public SharedAuthenticationHelper(DefaultRemoteClient client) {
        super(client, "");
        this.client = client;
    }

    /** Sends the websudo form with the password; sets webSudoFailed when the server refuses it. */
    public abstract void webSudoLoginRequest(String password) throws CliClient.ClientException, CliClient.RemoteRestException;

    public String getWebSudoRequest() {
        return "/authenticate.action";
    }

    public boolean isWebSudoDone() {
        return webSudoDone;
    }

    public boolean getWebSudoFailed() {
        return webSudoFailed;
    }

    /**
     * Does the websudo login once. A refused login throws when asked to, and otherwise leaves the
     * client to go on as a user without administrator rights.
     */
    public void webSudoLogin(boolean throwException) throws CliClient.ClientException, CliClient.RemoteRestException {
        // A cloud address never gets a websudo login. A login already done or refused is not
        // repeated.
        if (!webSudoDone && !webSudoFailed && !client.isCloudAddress()) {
            webSudoLoginRequest(client.getPassword());
            // webSudoLoginRequest reports a refusal through webSudoFailed, not by throwing, so the
            // flag is read right after the call.
            if (webSudoFailed) {
                String message = "Administrator permission required for this request. WebSudo login failed with a permission violation. ";
                if (throwException) {
                    throw new CliClient.RemoteNotAuthorizedException(message);
                }
                // Without throwException, a refusal is only shown in debug output and the request
                // goes on without administrator rights.
                if (client.getDebug()) {
                    client.getOut().println(message + " Continue as non-admin user.");
                }
            } else {
                webSudoDone = true;
            }
        }
    }

    /** Keeps the session cookies, as name=value pairs, for the login message. */
    protected void setInformationFromCookies(CookieManager cookieManager) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : cookieManager.getCookies().entrySet()) {
            // The separator goes only between pairs, e.g. cookies a and b give "a=1; b=2". No
            // cookies give "".
            builder.append(builder.length() == 0 ? "" : "; ").append(entry.getKey()).append('=').append(entry.getValue());
        }
        sessionCookies = builder.toString();
    }

    /**
     * Starts a session with a server info request and returns its cookies. A refused login names
     * the user; a cloud server has no session, so its login returns "".
     */
    public String login(String user, String password) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Anonymous access is refused before any request is sent.
        if ("anonymous".equals(user)) {
            throw new CliClient.ClientException("Login not allowed for anonymous access.");
        }
        // This is checked before the server info request, so a cloud login sends nothing at all.
        if (client.isCloudAddress()) {
            return "";
        }
        try {
            client.getRemoteServerInfo();
        } catch (CliClient.RemoteNotAuthorizedException e) {
            // The server's message is kept when it already mentions login; otherwise the message
            // names the user who was refused.
            throw new CliClient.RemoteNotAuthorizedException(StringUtils.containsIgnoreCase(e.getMessage(), "login") ? e.getMessage()
                    : "Login failed because of invalid credentials for user " + CliUtils.quoteString(user) + ". Exception: " + e.getMessage());
        }
        // The cookies are read only after the request, so they are the ones of the session it
        // started.
        setInformationFromCookies(client.getCookieManager());
        return sessionCookies;
    }

    /** Forgets the session. */
    public String logout() {
        // With the cookies gone, the next request starts a new session and websudo is needed
        // again.
        client.getCookieManager().clear();
        webSudoDone = false;
        sessionCookies = "";
        return "";
    }
}
