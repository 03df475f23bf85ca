/*
 * Sends simulated REST-style requests to Confluence web action pages and reports failures by
 * scanning the returned HTML or JSON. A request path comes from the client's settings, with a
 * content id resolved from space and title filled in, and is then rendered by the inherited
 * helper. Once the response arrives, it is kept either as text or, when needBytes is set first, as
 * raw bytes. parseResultData turns error text found on a restore page into a RemoteRestException,
 * and removeAttachmentVersion treats any JSON reply as a failure.
 */
package org.ellaria.confluence.cli.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.ContentIdentifier;
import org.ellaria.confluence.cli.objects.RemoteContent;

/**
 * Used for running simulated REST requests against Confluence web actions.
 */
public class PseudoRemoteHelper extends DefaultRemoteHelper {
    protected final ConfluenceClient client;
    protected String restLogin = null;
    protected String restToken = null;

    /**
     * Filled only when needBytes was set before a response was read; otherwise it keeps the bytes
     * of the last such response.
     */
    protected byte[] responseBytes;

    public int byteSize = 0;
    /**
     * One-shot switch: setResponseData clears it after reading, so callers must set it again
     * before each binary request.
     */
    public boolean needBytes = false;


    public PseudoRemoteHelper(ConfluenceClient client) {
        super(client, "");
        this.client = client;
    }

    public String getErrorKey() {
        return "errMsg";
    }


    /**
     * In byte mode the text response is set to an empty string, so text-based parsing finds
     * nothing in a binary reply.
     */
    protected void setResponseData(InputStream inputStream) throws CliClient.ClientException {
        if (needBytes) {
            this.responseData = "";
            try {
                this.responseBytes = streamToByteArray(inputStream, byteSize);
            } catch (IOException e) {
                throw new CliClient.ClientException("Unexpected error getting data. Error: " + e.toString());
            } finally {
                // Cleared in finally so a failed read does not leave later requests in byte mode.
                needBytes = false;
            }
        }
        else {
            this.responseData = streamToString(inputStream);
        }
    }

    public byte[] getResponseBytes() {
        return this.responseBytes;
    }

    /**
     * Builds the request from the "request", "requestParameters" and "requestType" settings after
     * the client's find-and-replace has run on them.
     */
    public String renderRequest(ContentIdentifier contentIdentifier) throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = client.findReplace(client.getString("request"));
        String params = client.findReplace(client.getString("requestParameters"));
        RequestType requestType = CliUtils.getRequestType(client.getString("requestType"));

        // The page id is looked up only when both space and title are given; otherwise the request
        // is used exactly as configured.
        if (StringUtils.isNotBlank(contentIdentifier.getSpace()) && StringUtils.isNotBlank(contentIdentifier.getTitle())) {
            long id = client.getPageHelper().getContentId(contentIdentifier);

            // With no configured request, the page's own view action is used, so id 12345 gives
            // "/pages/viewpage.action?pageId=12345".
            if (request.equals("")) {
                request = "/pages/viewpage.action?pageId=" + id;
            }
            else {
                // The placeholder is replaced in both the path and the parameters, e.g.
                // "/x.action?id=@contentId@" becomes "/x.action?id=12345".
                String contentStr = new Long(id).toString();
                request = StringUtils.replace(request, "@contentId@", contentStr);
                params = StringUtils.replace(params, "@contentId@", contentStr);
            }

        }

        if (!request.contains("/admin/") && !request.contains("/admin?") && request.endsWith("/admin")) {
        }

        // Post data is taken from params before params is reassigned to its request-parameter
        // form.
        String postData = CliUtils.getPostData(requestType, params);
        params = CliUtils.getRequestParameters(requestType, params);
        return super.renderRequest(requestType, request, params, postData);
    }


    protected String getRenderRequestAuthorization() {
        return "";
    }

    /**
     * Only URLs containing "restore" are checked: the absence of the in-progress text (English or
     * German) counts as a failure.
     */
    protected void parseResultData(String data)
            throws CliClient.RemoteRestException,
            CliClient.ClientException {
        String errMsg = null;
        if (requestUrl.contains("restore")) {
            Matcher matcher = Pattern.compile("(?s)(?:Importing Data - In Progress)|(?:Daten importieren - wird ausgef\u00fchrt)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(getResponseData());
            if (!matcher.find()) {
                errMsg = "Could not find indication of a successful start of import processing. Use --debug to get response data.";

                // Try to extract a more specific error message from the response page
                matcher = Pattern.compile("(?s)<div class=\"errorBox\">.*<li>(.*)</li>.*Backup Confluence", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(getResponseData());
                // Fallbacks are tried from most to least specific, and the first match sets the
                // message.
                if (matcher.find()) {
                    errMsg = matcher.group(1);
                }
                else {
                    // For example, `<span class="errorMessage">Bad file<` yields "Bad file".
                    matcher = Pattern.compile(" class=\"errorMessage\">([^<]*)<", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(getResponseData());
                    if (matcher.find()) {
                        errMsg = matcher.group(1);
                    }
                    else {
                        matcher = Pattern.compile("(?s)(?:(?:The following error\\(s\\) occurred)|(?:Folgende Fehler sind aufgetreten)):.{1,100}<li>([^<]*)</li>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(getResponseData());
                        if (matcher.find()) {
                            errMsg = matcher.group(1);
                        }
                        else {
                            // As a last resort, the raw HTML from the error div's class attribute
                            // up to its first closing div is reported.
                            int idx = getResponseData().indexOf("class=\"aui-message error\"");
                            if (idx > 0) {
                                String msg = getResponseData().substring(idx);
                                idx = msg.indexOf("</div>");
                                if (idx > 0) {
                                    msg = msg.substring(0, idx);
                                    errMsg = "Restore failed with error text: " + msg;
                                }
                            }
                        }
                    }
                }
            }

        }
        if (errMsg != null) {
            // A match that captured only whitespace is replaced by a generic message, so the
            // exception never has blank text.
            if (errMsg.trim().equals("")) {
                errMsg = "Error occurred. Could not determine the error. Use --debug to get the reponse data.";
            }
            throw new CliClient.RemoteRestException(errMsg.replaceAll("&#39;", "'"));
        }
    }

    /**
     * POST sends params as a form body, while other types append them to the URL, and either way
     * the response is checked afterwards.
     */
    public void restRequest(RequestType requestType, String request, Map<String, String> params) throws CliClient.ClientException, CliClient.RemoteRestException {
        final String server = client.getServer();
        String urlPath = server + request;
        if (requestType == RequestType.POST) {
            String postData = CliUtils.generateParameterString(params, "");
            if (client.getVerbose()) {
                client.getOut().println("Post data: " + postData);
            }
            restRequestWithFullUrl(requestType, urlPath, postData, RequestContentType.URL_ENCODED, RequestContentType.URL_ENCODED, true);
        }
        else {
            // The boolean tells the parameter builder whether the URL already contains "?", so it
            // can choose the right separator.
            restRequestWithFullUrl(requestType, urlPath + CliUtils.generateParameterString(params, urlPath.contains("?")), null, RequestContentType.URL_ENCODED, RequestContentType.URL_ENCODED, true);
        }
        parseResultData(getResponseData());
    }

    /**
     * Success is signalled by the absence of a JSON body, and the returned text only describes the
     * removal.
     */
    public String removeAttachmentVersion(RemoteContent remotePage, String filename, int version) throws CliClient.ClientException, CliClient.RemoteRestException {
        String message;
        Map<String, String> params = new HashMap<String, String>();
        params.put("pageId", Long.toString(remotePage.getId()));
        params.put("fileName", filename);
        params.put("version", Integer.toString(version));

        // The parameters appear in the query string and, because this is a POST, also in the body.
        String restRequest = "/json/removeattachmentversion.action?" + CliUtils.generateParameterString(params, "");
        restRequest(RequestType.POST, restRequest, params);

        // A JSON response body indicates an error
        JSONObject details = getResponseJsonOrNullNew();
        if (details != null) {
            if (client.getVerbose()) {
                client.getOut().println("json: " + details);
            }
            // Only the first sentence is kept, so "Version not found. Try again." becomes "Version
            // not found".
            String errorMessage = StringUtils.substringBefore(JsonUtils.getString(details, "errorMessage"), ".");
            if (StringUtils.isBlank(errorMessage)) {
                errorMessage = "Unknown error occurred. Use -v for more information.";
            }
            throw new CliClient.RemoteRestException(errorMessage);
        }
        message = "Version " + version + " removed from history for attachment '" + filename + "' on page '" + remotePage.getTitle() + "' from space '" + remotePage.getSpace() + "'.";
        return message;
    }
}
