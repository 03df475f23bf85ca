package org.ellaria.confluence.cli;

import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;

import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

/**
 * REST client for the /rest/api service path, with basic authentication on every connection.
 */
public class ConfluenceRestClient extends AbstractRestClient {

    final String DEFAULT_ISSUE_FIELDS = "*navigable,timetracking";

    public ConfluenceRestClient(JSAP jsap, JSAPResult jsapResult) {
        super();
        this.jsap = jsap; 
        this.jsapResult = jsapResult;
        setVerbose(jsapResult.getBoolean("verbose"));
        setDebug(jsapResult.getBoolean("debug"));
    }

    /**
     * Lets a caller reuse a token it already has instead of logging in.
     */
    public void setToken(String token) {
        this.token = token;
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
        return "/rest/api";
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
     * Adds the errors from a JSON error response, taken from its "errorMessages" list and "errors" entry.
     * @param data the error response data
     */
    protected void setErrorMessages(String data) {
        // Any parsing failure is swallowed, so an error body that is not JSON adds no errors. The
        // stack trace is printed only in debug mode.
        try {
            JSONObject jsonResponse = getJson(data);
            // An unchecked cast: list elements that are not strings fail inside the loop and are
            // caught below.
            List<String> list = (List<String>) jsonResponse.get("errorMessages");
            if (list != null) {
                for (String error : list) {
                    addError(error);
                }
            }
            // The "errors" entry is added as one string, whatever its structure.
            String message = CliUtils.getString(jsonResponse, "errors");
            if (StringUtils.isNotBlank(message)) {
                addError(message);
            }
        } catch (Exception ignore) {
            if (debug) ignore.printStackTrace();
        }
    }

    /**
     * Convert content from one rendition to another 
     * @param content Either markdown or macro code
     * @param representation the representation of the content
     * @param toRepresentation "wiki", "storage", "view"
     * @param contentId the id of the content in context, may be null
     * @return Converted result markup
     * @throws RemoteException 
     * @throws ClientException 
     * @throws RemoteRestException 
     */    
    public String convertContent(String content, String representation, String toRepresentation, Long contentId) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // The target representation goes straight into the path, e.g. "storage" gives
        // "/contentbody/convert/storage".
        String request = "/contentbody/convert/" + toRepresentation;
        JSONObject json = new JSONObject();
        json.put("value", content);
        json.put("representation", representation);
        // Context content is sent only when an id is given, nested as {"id": contentId}.
        if (contentId != null) {
            JSONObject contentIdJson = new JSONObject();
            contentIdJson.put("id", contentId);
            json.put("content", contentIdJson);
        }
        this.restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());
        JSONObject responseJson = this.getResponseJson();
        String result = CliUtils.getString(responseJson, "value");
        return result;
    }
    
}
