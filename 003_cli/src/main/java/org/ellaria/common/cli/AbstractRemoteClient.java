package org.ellaria.common.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;

/**
 * A client of a remote server: its address, the user and password, and the session cookies.
 */
public abstract class AbstractRemoteClient extends CliClient {

    /** The remote service could not be set up. */
    public static class RemoteServiceException extends Exception {
        private static final long serialVersionUID = 1L;

        public RemoteServiceException(String message) {
            super(message);
        }
    }

    /**
     * Each client has its own, but getCookieManager hands out the parent's when both name the same
     * server.
     */
    protected CookieManager cookieManager = new CookieManager();
    protected String passwordFromStandardInput;
    protected boolean logoutOnExit;

    public AbstractRemoteClient() {
    }

    public AbstractRemoteClient(Base baseToInherit) {
        super(baseToInherit);
    }

    @Override
    protected void addParametersForCredentials() {
        addOption("user", 'u', "User name.");
        addOption("password", 'p', "User password.");
        addSwitch("loginFromStandardInput", "Reads the password from standard input.");
    }

    @Override
    protected void addParameters() {
        addOption("server", 's', "Server URL, for example http://localhost:8090.");
        super.addParameters();
    }

    protected AbstractRemoteClient getParentRemoteClient() {
        return parentClient instanceof AbstractRemoteClient ? (AbstractRemoteClient) parentClient : null;
    }

    /** The server URL without a trailing slash; an action line takes its parent's when it names none. */
    public String getServer() {
        String server = StringUtils.removeEnd(getString("server").trim(), "/");
        return server.equals("") && getParentRemoteClient() != null ? getParentRemoteClient().getServer() : server;
    }

    /**
     * An empty user falls back to the parent's, so an action line may leave it out.
     */
    public String getUser() {
        String user = getString("user");
        return user.equals("") && getParentRemoteClient() != null ? getParentRemoteClient().getUser() : user;
    }

    public String getPassword() throws ClientException {
        // Standard input is read once per client and kept. End of input gives "" rather than null.
        if (getBoolean("loginFromStandardInput")) {
            if (passwordFromStandardInput == null) {
                try {
                    passwordFromStandardInput = StringUtils.defaultString(new BufferedReader(new InputStreamReader(System.in)).readLine());
                } catch (IOException e) {
                    throw new ClientException("Could not read the password from standard input: " + e);
                }
            }
            return passwordFromStandardInput;
        }
        // An empty password falls back to the parent's.
        String password = getCredentialValue();
        if (password.equals("") && getParentRemoteClient() != null) {
            return getParentRemoteClient().getPassword();
        }
        return password;
    }

    /** The option that holds the password. */
    protected String getCredentialValue() {
        return getString("password");
    }

    /**
     * A failed read of standard input gives "".
     */
    public String getPasswordNoException() {
        try {
            return getPassword();
        } catch (ClientException e) {
            return "";
        }
    }

    /** A cloud address is told by its host name alone, without a remote call. */
    public boolean isCloudAddress() {
        return StringUtils.containsIgnoreCase(getServer(), ".atlassian.net");
    }

    public boolean isCloud() throws ClientException, RemoteRestException {
        return isCloudAddress();
    }

    public void setLogoutOnExit(boolean logoutOnExit) {
        this.logoutOnExit = logoutOnExit;
    }

    public CookieManager getCookieManager() {
        // Shared only with a parent on the same server. A line naming another server starts its
        // own session and does not send the parent's cookies there.
        return getParentRemoteClient() != null && getParentRemoteClient().getServer().equals(getServer())
                ? getParentRemoteClient().getCookieManager() : cookieManager;
    }

    /** Asks the server what it is; also starts the session whose cookies later requests carry. */
    public abstract ServerInfo getRemoteServerInfo() throws ClientException, RemoteRestException;
}
