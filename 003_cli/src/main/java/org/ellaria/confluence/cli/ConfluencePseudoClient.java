/*
 * Drives server web actions (the .action URLs) by sending form requests with the user's
 * credentials and reading the HTML or JSON that comes back. Every connection gets basic
 * authentication. The form request methods add os_username and os_password to the caller's
 * parameter map before sending. Replies to restore actions are checked for a progress marker and
 * otherwise searched for an error message, which is thrown as a RemoteRestException. getRestLogin
 * fetches and caches a page token once per client.
 */
package org.ellaria.confluence.cli;

import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;

import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.soap.confluence.RemotePage;

public class ConfluencePseudoClient extends AbstractRestClient {

    /**
     * Cached query fragment of the form atl_token=<token>; it stays null until getRestLogin
     * succeeds, and later calls return it without a new request.
     */
    protected String restLogin = null;
    protected String restToken = null;

    /**
     * Copies the verbose and debug switches from the parsed command line so request logging
     * follows the user's options.
     */
    public ConfluencePseudoClient(JSAP jsap, JSAPResult jsapResult) {
        super();
        this.jsap = jsap; 
        this.jsapResult = jsapResult;
        setVerbose(jsapResult.getBoolean("verbose"));
        setDebug(jsapResult.getBoolean("debug"));
    }

    @Override
    protected String getDefaultServiceExtension() {
        return "";
    }

    @Override
    protected String getLoginTokenKey() {
        return null;
    }

    @Override
    protected String getErrorKey() {
        return "errMsg";
    }

    @Override
    protected String getService() {
        return "";
    }
    
    @Override
    protected String getActionQualifier() {
        return "";
    }

    @Override
    protected void setConnectionProperties(URLConnection connection) {
        super.setConnectionProperties(connection);
        setBasicAuthentication(connection);
    }

    /**
     * Only requests whose URL contains "restore" are checked; all others pass. The checks read
     * getResponseData rather than the data argument. If neither the English nor the German
     * in-progress text appears, a generic error is set and then refined by trying, in order: an
     * errorBox list item, an errorMessage element, the first list item after an error(s)-occurred
     * heading, and then an aui-message error div.
     */
    @Override
    protected void parseResultData(String data) throws AbstractRemoteClient.RemoteRestException {
        String error = null;
        if (requestUrl.contains("restore")) {
            Matcher matcher = Pattern.compile("(?s)(?:Importing Data - In Progress)|(?:Daten importieren - wird ausgeführt)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(getResponseData());
            if (!matcher.find()) {
                error = "Could not find indication of a successful start of import processing. Use --debug to get response data.";
                matcher = Pattern.compile("(?s)<div class=\"errorBox\">.*<li>(.*)</li>.*Backup Confluence", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(getResponseData());
                if (matcher.find()) {
                    error = matcher.group(1);
                } else {
                    matcher = Pattern.compile(" class=\"errorMessage\">([^<]*)<", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(getResponseData());
                    if (matcher.find()) {
                        error = matcher.group(1);
                    } else {
                        matcher = Pattern.compile("(?s)(?:(?:The following error\\(s\\) occurred)|(?:Folgende Fehler sind aufgetreten)):.{1,100}<li>([^<]*)</li>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(getResponseData());
                        if (matcher.find()) {
                            error = matcher.group(1);
                        } else {
                            // Example: a reply containing 'class="aui-message error">Bad
                            // file</div>' gives 'Restore failed with error text:
                            // class="aui-message error">Bad file'.
                            int index = getResponseData().indexOf("class=\"aui-message error\"");
                            if (index > 0) {
                                data = getResponseData().substring(index);
                                index = data.indexOf("</div>");
                                if (index > 0) {
                                    data = data.substring(0, index);
                                    error = "Restore failed with error text: " + data;
                                }
                            }
                        }
                    }
                }
            }
        }
        // A message that is only whitespace still fails, but with the fallback text. The
        // apostrophe entity is turned back into a quote before throwing.
        if (error != null) {
            if (error.trim().equals("")) {
                error = "Error occurred. Could not determine the error. Use --debug to get the reponse data.";
            }
            throw new AbstractRemoteClient.RemoteRestException(error.replaceAll("&#39;", "'"));
        }
    }
    
    /**
     * Only the error key is handled, giving the trimmed text of the errMsg span in the last
     * result; any other name gives an empty string.
     */
    @Override
    public String getValue(String name) throws CliClient.ClientException {
        String value = "";
        if (name.equals(getErrorKey())) {
            value = CliUtils.matchRegex(resultData, "<span class=\"" + name + "\">([^<]*)</span>.*");
        }
        return value.trim();
    }

    /**
     * Posts an empty form to the server's /login.action and takes the ten-character value of the
     * token meta tag. A missing token, or one of any other length, throws and caches nothing, so
     * the next call tries again.
     */
    public String getRestLogin() throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        if (restLogin == null) {
            String actionUrl = "/login.action";
            final int restTokenLength = 10;
            String address = jsapResult.getString("server");
            String url = address + actionUrl;
            String postData = "";
            restRequestWithFullUrl(RequestType.POST, url, null, postData, RequestContentType.URL_ENCODED, null, true);
            restToken = CliUtils.matchRegex(resultData, "<meta id=\"atlassian-token\"\\s*name=\"atlassian-token\"\\s*content=\"(\\S{" + restTokenLength + "})\"");
            if (verbose) {
                out.println("Rest token: " + restToken);
                writeToFile(resultData, "response.txt", null, false);
            }
            if ((restToken != null) && (restToken.length() == restTokenLength)) {
                restLogin = "atl_token=" + restToken;
                if (verbose) out.println("Rest login: " + restLogin);
            }
            else {
                throw new AbstractRemoteClient.RemoteRestException("Unable to do a REST based login. Atlassian token '" + restToken + "' is not valid.");
            }
        }
        return restLogin;
    }


    /**
     * Changes the caller's map by adding the credentials, then sends a GET expecting XML;
     * parseResultData is not applied here.
     */
    public void restRequest(String actionUrl, Map<String, String> parameters) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        parameters.put("os_username", getString("user"));
        parameters.put("os_password", getString("password"));
        super.restRequest(RequestType.GET, RequestContentType.XML, actionUrl, parameters, null);
    }

    /**
     * The absolute URL is the server option plus actionUrl. For POST the parameters, credentials
     * included, become the URL-encoded body; for other types they go in the query. Every call ends
     * with parseResultData.
     */
    public void restRequest(RequestType requestType, String actionUrl, Map<String, String> parameters) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        String address = jsapResult.getString("server");
        String url = address + actionUrl;
        
        parameters.put("os_username", getString("user"));
        parameters.put("os_password", getString("password"));
        if (requestType == RequestType.POST) {
            String postData = CliUtils.generateParameterString(parameters, "");
            if (verbose) {
                // Keep the password out of the output
                Map<String, String> logParameters = new HashMap<>(parameters);
                logParameters.remove("os_password");
                out.println("Post data: " + CliUtils.generateParameterString(logParameters, ""));
            }
            restRequestWithUrl(requestType, url, null, null, postData, RequestContentType.URL_ENCODED, true);
        } else {
            restRequestWithUrl(requestType, url, parameters, null, null, RequestContentType.URL_ENCODED, true);
        }
        parseResultData(getResponseData());
    }
    
    /**
     * Removes a version of an attachment.
     *
     * @param page the page instance
     * @param fileName the file name of the attachment
     * @param version the version to be deleted
     * @return result message
     * @throws RemoteException the remote exception
     * @throws ClientException the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public String removeAttachmentVersion(RemotePage page, String fileName, int version) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // The query string is built before the credentials are added, so they travel only in the
        // POST body.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("pageId", Long.toString(page.getId()));
        parameters.put("fileName", fileName);
        parameters.put("version", Integer.toString(version));
        String actionUrl = "/json/removeattachmentversion.action?" + CliUtils.generateParameterString(parameters, "");
        parameters.put("os_username", getString("user"));
        parameters.put("os_password", getString("password"));

        restRequest(RequestType.POST, actionUrl, parameters);
        // A JSON reply means failure. Its errorMessage is cut at the first period, so 'Version not
        // found. Try again' becomes 'Version not found'; a blank message gets a generic one.
        JSONObject json = getResponseJsonOrNull();
        if (json != null) {
            if (verbose) getOut().println("json: " + json);
            String errorMessage = StringUtils.substringBefore(CliUtils.getString(json, "errorMessage"), ".");
            if (StringUtils.isBlank(errorMessage)) {
                errorMessage = "Unknown error occurred. Use -v for more information.";
            }
            throw new AbstractRemoteClient.RemoteRestException(errorMessage);
        }
        return "Version " + version + " removed from history for attachment '" + fileName + "' on page '" + page.getTitle() + "' from space '" + page.getSpace() + "'.";
    }
    
    
}
