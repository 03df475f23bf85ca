package org.ellaria.confluence.cli.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.RemoteAttachment;

/**
 * Confluence specific REST helper businessobject
 * 
 */
public class RemoteHelper extends DefaultRemoteHelper {

    /**
     * Kept as ConfluenceClient, not the base client type, so this class can reach getDebug,
     * isCloud, getUser, getPassword and getServer.
     */
    protected final ConfluenceClient client;

    public RemoteHelper(ConfluenceClient client) {
        super(client);
        this.client = client;
    }

    /**
     * Non-JSON error bodies add no errors. The debug echo comes before dispatch, so it also shows
     * bodies that yield no messages.
     */
    protected void setErrorMessages(String errorData) {
        Object object = JsonUtils.getJsonObjectOrNullAsObject(errorData);
        if (null != object) {
            if (client.getDebug()) {
                client.getOut().println("Error data: " + object);
            }
            if (object instanceof JSONObject) {
                setErrorMessages((JSONObject) object);
            }
            else if (object instanceof JSONArray) {
                setErrorMessages((JSONArray) object);
            }
        }
    }

    /**
     * Strings become errors directly and JSON values are searched recursively. Numbers, booleans
     * and null add nothing.
     */
    protected void setErrorMessagesFromObject(Object object) {
        if (object instanceof String) {
            addError((String) object);
        }
        else if (object instanceof JSONObject) {
            setErrorMessages((JSONObject) object);
        }
        else if (object instanceof JSONArray) {
            setErrorMessages((JSONArray) object);
        }
    }
    
    /**
     * "translation" wins over "message", and only one of the two is used. Every later field is
     * always examined, so one response can add several errors.
     */
    protected void setErrorMessages(JSONObject json) {
        if (null != json) {
            // collect error text from all the fields that may carry it
            Object object = json.get("translation");
            if (null == object) {
                object = json.get("message");
            }
            setErrorMessagesFromObject(object);
            setErrorMessagesFromObject(json.get("messages"));
            setErrorMessagesFromObject(json.get("error"));
            setErrorMessagesFromObject(json.get("errors"));
            setErrorMessagesFromObject(json.get("errorMessages"));
            setErrorMessagesFromObject(json.get("data"));
            setErrorMessagesFromObject(json.get("key"));
        }
    }

    /**
     * Only object elements are searched. Plain strings directly inside a top-level array are
     * skipped.
     */
    protected void setErrorMessages(JSONArray array) {
        if (null != array) {
            for (Object object : array) {
                if (object instanceof JSONObject) {
                    setErrorMessages((JSONObject) object);
                }
            }
        }
    }

    /**
     * @param content the body content to convert
     * @param representation the representation of the body content
     * @param toRepresentation the representation to convert the body content to
     * @param contentId Id from content if needed
     * @return content result from content conversion
     * @throws CliClient.ClientException for client problems
     */
    public String convertContent(String content, String representation, String toRepresentation, Long contentId)
    throws CliClient.ClientException, CliClient.RemoteRestException {
        // The REST request for converting content:
        String request = "/contentbody/convert/" + toRepresentation;
        // Setup the request and send it:
        JSONObject json = new JSONObject();
        // The body sent is {"value":..., "representation":..., "content":{"id":...}}. The
        // "content" part is added only when contentId is not null.
        json.put("value", content);
        json.put("representation", representation);
        if (null != contentId) {
            JSONObject contentIdJson = new JSONObject();
            contentIdJson.put("id", contentId);
            json.put("content", contentIdJson);
        }
        restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());
        JSONObject responseJson = getResponseJson();
        return JsonUtils.getString(responseJson, "value");
    }

    /**
     * Render content that is not converted
     * @param toRepresentation the representation of the body content to return
     * @param contentId Id from content to get
     * @return content result from content rendering
     * @throws CliClient.ClientException for client problems
     */
    public String renderContent(String toRepresentation, Long contentId)
    throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = "/content/" + contentId;
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("expand", toRepresentation);
        restRequest(RequestType.GET, RequestContentType.JSON, request, parameters, "");
        JSONObject responseJson = getResponseJson();
        // And the resultant body is json inside json
        JSONObject representationJson;
        // The representation picks both the expand value and the nested key. "body.view" reads
        // body, then view, then value. Any other value throws, but only after the GET has been
        // sent.
        switch(toRepresentation) {
            case "body.view":
                // "body" is read as a string and parsed again. The JSON utilities work on
                // string-encoded nested objects.
                representationJson = JsonUtils.getJson(JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(responseJson, "body")), "view"));
                break;
            case "body.styled_view":
                representationJson = JsonUtils.getJson(JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(responseJson, "body")), "styled_view"));
                break;
            default:
                throw new CliClient.ClientException("Please report this CLI error: to representation not supported.");
        }
        return JsonUtils.getString(representationJson, "value");
    }

    /**
     * @param contentId the content id to get the attachments of
     * @param fileName the attachment filename to find
     * @param doHistory if attachment history should be retrieved
     * @param limit the number of attachments to return (>0)
     * @param pattern include attachments for attachment title or comment, if specified
     * @return the attachment information
     * @throws CliClient.ClientException for client problems
     */
    public List<RemoteAttachment> getAttachmentList(Long contentId, String fileName, boolean doHistory, int limit, Pattern pattern)
    throws CliClient.RemoteRestException, CliClient.ClientException {
        // A limit of 0 or less returns an empty list without any request. Otherwise pages of
        // LIMIT_SIZE are fetched until the limit is met or a short page comes back.
        List<RemoteAttachment> list = new ArrayList<RemoteAttachment>();
        // page size for each request
        final int LIMIT_SIZE = 50;
        if (limit > 0) {
            // The REST request for getting the attachment list:
            String request = getStandardRequest("/content/" + contentId + "/child/attachment");
            Map<String, String> parameters = new HashMap<String, String>();
            Map<String, String> attachmentParameters = null;
            if (StringUtils.isNotBlank(fileName)) {
                parameters.put("filename", fileName);
            }
            parameters.put("limit", Integer.toString(LIMIT_SIZE));
            String expand = "container,space,version";
            // Matches the five repeated expand segments below. The inner history loop uses it to
            // tell a chain that ended from one that ran past the expanded depth.
            final int CHUNK_COUNT = 5;
            if (doHistory) {
                // Checked before any request, so history on Server fails without network traffic.
                if (!client.isCloud() ) {
                    throw new CliClient.ClientException(
                            "Attachment version history is not currently available for Server. Remove the options parameter setting for history.");
                }
    
                // expand up to 5 levels of previous versions
                String repeated = new String(new char[5]).replace("\0", "content.history.previousVersion.");
                expand += ",history.previousVersion." + repeated;
                // The REST request also for getting a later preceding version
                attachmentParameters = new HashMap<String, String>();
                attachmentParameters.put("expand", repeated);
            }
            parameters.put("expand", expand);
            // we keep getting until all attachments are returned
            int sizeReturned = LIMIT_SIZE;
            int startAt = 0;
            while (sizeReturned == LIMIT_SIZE && list.size() < limit) {
                parameters.put("start", Integer.toString(startAt));
                restRequest(RequestType.GET, RequestContentType.JSON, request, parameters, null);
    
                // Paging follows the server's "size" field, not the parsed array length.
                sizeReturned = JsonUtils.getInteger(getResponseJson(), "size");
                if (sizeReturned > 0) {
                    String results = JsonUtils.getString(getResponseJson(), "results");
                    // A positive size without "results" is treated as a malformed reply.
                    if (null == results) {
                        throw new CliClient.ClientException("Unexpected response data from server: " + getResponseData());
                    }
                    JSONArray responseJsonArray = JsonUtils.getJsonArray(results);
                    boolean done = false;
                    if (null != responseJsonArray && responseJsonArray.size() > 0) {
                        for (Object object : responseJsonArray) {
                            if (object instanceof JSONObject) {
                                JSONObject baseJson = (JSONObject) object;
                                RemoteAttachment entry = new RemoteAttachment(contentId, baseJson, true, getServer());
                                // Holds the number of the oldest version handled so far. It is the
                                // starting point when more history must be fetched.
                                int lastVersionNumber = entry.getVersion().getNumber();
                                // Is null when history is off or the attachment has no earlier
                                // version. In that case the history loop is skipped.
                                JSONObject nextJson = doHistory ? JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(baseJson, "history", "previousVersion")) : null; 
                                if (includeAttachment(entry, pattern)) {
                                    list.add(entry);
                                    // Checked after every add, so the list never grows past limit.
                                    done = list.size() >= limit;
                                }
                                
                                // Now do the extra version information acquisition if needed (and not already done)
                                int chunkLimit = CHUNK_COUNT + 1;
                                while (!done && doHistory && null != nextJson) {
                                    RemoteAttachment previousAttachment = null;
                                    int count = 0;
                                    while (!done && null != nextJson) {
                                        // preparation
                                        count++;
                                        // Each older version starts as a copy built from the
                                        // current attachment's JSON. Its version data is then
                                        // overwritten from nextJson.
                                        previousAttachment = new RemoteAttachment(contentId, baseJson, false, getServer());
                                        previousAttachment.getVersion().updateWithVersionInfo(nextJson, getServer());
                                        lastVersionNumber = previousAttachment.getVersion().getNumber();
                                        // The download URL still carries the current version, e.g.
                                        // "version=7". It is rewritten to the older number, e.g.
                                        // "version=6". A URL with no "version=" stays unchanged.
                                        previousAttachment.getVersion().setUrl(previousAttachment.getVersion().getUrl().replaceFirst("version=\\d+", "version=" + lastVersionNumber));
                                        // move to the next previous
                                        nextJson = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(nextJson, "content"));
                                        nextJson = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(nextJson, "history", "previousVersion"));
                                        // loop specific
                                        if (includeAttachment(previousAttachment, pattern)) {
                                            list.add(previousAttachment);
                                            done = list.size() >= limit;
                                        }
                                        // The first reply expands 1 + 5 = 6 levels and later
                                        // fetches expand 5. Reaching chunkLimit means the expanded
                                        // chain is used up, not that history has ended.
                                        if (count >= chunkLimit) {
                                            break;
                                        }
                                    }
                                    // A count below chunkLimit means nextJson ran out on its own. The
                                    // attachment has no more versions, so history for it is
                                    // finished.
                                    done = done || count < chunkLimit;
                                    if (!done) {
                                        // we filled all the versions that came in with the attachment
                                        count = 0;
                                        chunkLimit = CHUNK_COUNT;
                                        // now we must get the next previous from the server now that the version (not the data) is updated
                                        nextJson = getAttachmentVersionJson(entry.getAttachmentId(), lastVersionNumber, attachmentParameters);
                                        nextJson = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(nextJson, "content"));
                                        if (null != nextJson) {
                                            // we have this "next", so we use it to start with
                                            nextJson = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(nextJson, "history", "previousVersion"));
                                        }
                                    }
                                }
                            }
                            // Stops reading this page. The while condition then stops paging,
                            // since list.size() has reached limit.
                            if (done) {
                                // at our limit
                                break;
                            }
                        }
                    }
                }
                // Advances by the page size whatever the filter kept, because start counts server
                // results, not matches.
                startAt += LIMIT_SIZE;
            } 
        }
        return list;
    }
    
    /**
     * @param attachmentId the id of the attachment to get the specified version
     * @param versionNumber the version to get
     * @param parameters specific attachment parameter control
     * @return the JSONObject structure for the version
     * @throws ClientException for confluence exceptions
     * @throws RemoteRestException for remote exceptions
     */
    public JSONObject getAttachmentVersionJson(
            String attachmentId, int versionNumber, Map<String, String> parameters) 
    throws CliClient.ClientException, CliClient.RemoteRestException {
        String attachmentRequest = "/content/" + attachmentId + "/version/" + versionNumber;
        restRequest(RequestType.GET, RequestContentType.JSON, attachmentRequest, parameters, null);
        return getResponseJson();
    }

    /**
     * The pattern must match the whole title or the whole version comment (matches, not find). A
     * null pattern includes everything.
     */
    protected boolean includeAttachment(RemoteAttachment attachment, Pattern pattern) {
        boolean include = pattern == null 
                || pattern.matcher(attachment.getTitle()).matches()
                || pattern.matcher(attachment.getVersion().getComment()).matches();
        return include;
    }

    /**
     * @param contentId the content to attach to
     * @param entity the attachment entity
     * @param remoteAttachment for an existing attachment 
     * @return the RemoteAttachment representing the data that was added
     * @throws CliClient.ClientException for client problems
     */
    public RemoteAttachment addAttachment(long contentId, HttpEntity entity, RemoteAttachment remoteAttachment) 
    throws CliClient.ClientException, CliClient.RemoteRestException {
        // The REST request for adding an attachment:
        String existingString = remoteAttachment == null ? "" : "/" + remoteAttachment.getId() + "/data";
        // The full URL is built here because this call uses its own HttpClient, not restRequest.
        String request = client.getServer() + getService() + getStandardRequest("/content/" + contentId + "/child/attachment") 
                + existingString;
        String user = client.getUser();
        String password = client.getPassword();
        String basic = user + ":" + password;
        // Basic auth "user:password" is Base64-encoded by hand for the same reason.
        String basicEncoding = new String(Base64.encodeBase64(basic.getBytes()));
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpRequest = new HttpPost(request);
        // Confluence rejects multipart attachment uploads that lack this header (XSRF check).
        httpRequest.setHeader("X-Atlassian-Token", "no-check");
        httpRequest.setHeader("Authorization", "Basic " + basicEncoding);
        // Setup the request and send it:
        httpRequest.setEntity(entity);
        if (client.getVerbose()) {
            client.getOut().println("request: " + httpRequest.getRequestLine());
        }
        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(httpRequest);
            int responseCode = response.getStatusLine().getStatusCode();
            // Error statuses go to handleBadResponseCode, and the body is not parsed.
            if (responseCode >= 400) {
                handleBadResponseCode(responseCode, RequestType.POST, request, false);
            }
            else {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                response.getEntity().writeTo(new PrintStream(outputStream));
                String responseString = outputStream.toString();
                if (client.getVerbose()) {
                    client.getOut().println("response: " + responseString);
                    client.getOut().println("existing attachment: " + remoteAttachment);
                }
                // The two calls reply differently. A create returns {"results":[...]}, of which
                // only the first entry is used. A new version returns the attachment object
                // itself.
                if (null == remoteAttachment) {
                    // adding the attachment itself
                    String results = JsonUtils.getString(JsonUtils.getJson(responseString), "results");
                    if (null == results) {
                        throw new CliClient.ClientException("Unexpected response data from server: " + responseString);
                    }
                    JSONArray responseJsonArray = JsonUtils.getJsonArray(results);
                    if (responseJsonArray.size() <= 0) {
                        throw new CliClient.ClientException("Empty result returned for attachment information from server: " + responseString);
                    }
                    remoteAttachment = new RemoteAttachment(contentId, (JSONObject) responseJsonArray.get(0), getServer());
                }
                else {
                    // adding an update/version
                    JSONObject responseJson = JsonUtils.getJson(responseString);
                    if (null == JsonUtils.getString(responseJson, "id")) {
                        throw new CliClient.ClientException("Unexpected data returned for attachment information from server: " + responseString);
                    }
                    remoteAttachment = new RemoteAttachment(contentId, responseJson, getServer());
                }
            }
        }
        catch (IOException exception) {
            if (client.getDebug()) {
                exception.printStackTrace();
            }
            // The exception text goes through CliUtils.hidePassword before it is shown.
            throw new CliClient.ClientException("Invalid request: " + CliUtils.hidePassword(exception.toString()));
        }
        finally {
            // Close failures are ignored so they cannot replace the result or an exception already
            // thrown. The response closes before the client.
            try {
                if (null != response) {
                    response.close();
                }
            } catch (IOException ignore) {
            }
            try {
                if (null != httpClient) {
                    httpClient.close();
                }
            } catch (IOException ignore) {
            }
            
        }
        return remoteAttachment;
    }

}
