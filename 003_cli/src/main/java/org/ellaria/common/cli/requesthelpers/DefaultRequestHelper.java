/*
 * Sends one HTTP request per call through HttpURLConnection to the server plus a service path.
 * Callers set the type, content type, parameters and post data, then call makeStandardRequest,
 * makeRequest or makeUrlRequest, which all end in makeUrlRequest. Afterwards they read the
 * response code, text or JSON from the same helper. Per-request settings are reset in a finally
 * block whether the request succeeds or fails. Content type, the authorization flag, response
 * fields and error messages remain until the next request. Error statuses keep their body, collect
 * its messages and throw through handleBadResponseCode.
 */
package org.ellaria.common.cli.requesthelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;

/**
 * Makes the HTTP requests of a client to one service of its server: basic authentication and the
 * session cookies, parameters in the query or a form body, JSON in and out, and errors turned into
 * the exception of their HTTP status. The request type, parameters and post data apply to one
 * request; after it the helper goes back to its default type.
 */
public class DefaultRequestHelper {

    private static final Logger log = LoggerFactory.getLogger(DefaultRequestHelper.class);

    /**
     * This service path is placed between the server address and each request path.
     */
    public static final String DEFAULT_SERVICE = "/rest/api";

    public enum RequestType {
        GET, POST, PUT, DELETE
    }

    public enum RequestContentType {
        JSON, HTML, URL_ENCODED, FORM_URL_ENCODED
    }

    protected final DefaultRemoteClient remoteClient;
    protected final String service;
    protected RequestType requestType = RequestType.GET;
    /**
     * This field stays null unless setRequestType is called before the first request; the reset in
     * makeUrlRequest then falls back to GET.
     */
    protected RequestType defaultRequestType;
    protected RequestContentType contentType = RequestContentType.JSON;
    /**
     * A LinkedHashMap keeps parameters in insertion order in the query string or form body.
     */
    protected Map<String, String> parameters = new LinkedHashMap<>();
    protected String postData;
    protected boolean useAuthorization = true;
    /**
     * The URL of the last request, including its query; it is null until the first request, which
     * is how setRequestType recognises the first call.
     */
    protected String requestUrl;
    protected URL responseUrl;
    protected int responseCode;
    /**
     * Holds either the success body or the error body of the last request.
     */
    protected String responseData = "";
    protected List<String> errorMessages = new ArrayList<>();

    public DefaultRequestHelper(DefaultRemoteClient client) {
        this(client, DEFAULT_SERVICE);
    }

    public DefaultRequestHelper(DefaultRemoteClient client, String service) {
        this.remoteClient = client;
        this.service = service;
    }

    /** A type set before the first request becomes the helper's default. */
    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
        // Example: POST set on a new helper makes every later request return to POST, while POST
        // set after a request applies only to the next one.
        if (requestUrl == null) {
            defaultRequestType = requestType;
        }
    }

    public void setContentType(RequestContentType contentType) {
        this.contentType = contentType;
    }

    public void setParameters(Map<String, String> parameters) {
        // The caller's map is copied, so the reset after a request and any later changes here
        // leave it untouched.
        this.parameters = parameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parameters);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public void setPostData(JSONObject postData) {
        this.postData = postData == null ? null : postData.toJSONString();
    }

    public void setPostData(JSONArray postData) {
        this.postData = postData == null ? null : postData.toJSONString();
    }

    public void setUseAuthorization(boolean useAuthorization) {
        this.useAuthorization = useAuthorization;
    }

    public String getService() {
        return service;
    }

    public String getServerWithService() {
        return remoteClient.getServer() + getService();
    }

    /**
     * Returns the path unchanged; subclasses may override it to rewrite paths before makeRequest
     * adds server and service.
     */
    public String getStandardRequest(String request) {
        return request;
    }

    public String getRequestUrl(String request) {
        return getServerWithService() + request;
    }

    /** The URL of the last request. */
    public String getRequestUrl() {
        return requestUrl;
    }

    public void makeStandardRequest(String request) throws CliClient.ClientException, CliClient.RemoteRestException {
        makeRequest(getStandardRequest(request));
    }

    public void makeRequest(String request) throws CliClient.ClientException, CliClient.RemoteRestException {
        makeUrlRequest(getRequestUrl(request));
    }

    /** The response of a request, as text for the action to print. */
    public String renderRequest(String request) throws CliClient.ClientException, CliClient.RemoteRestException {
        makeRequest(request);
        return getResponseData();
    }

    /**
     * A body is sent when post data is set, or when a POST or PUT with a non-JSON content type has
     * parameters, which then become a form body.
     */
    protected boolean hasBody() {
        return postData != null || ((requestType == RequestType.POST || requestType == RequestType.PUT)
                && contentType != RequestContentType.JSON && !parameters.isEmpty());
    }

    public void makeUrlRequest(String url) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Messages from the previous request are cleared so that handleBadResponseCode reports
        // only this one.
        errorMessages.clear();
        String body = postData;
        String query = CliUtils.generateParameterString(parameters, true);
        // Parameters move into the body only when there is no post data. With post data, they stay
        // in the query string.
        if (postData == null && hasBody()) {
            body = query;
            query = "";
        }
        // The query is joined with "&" if the URL already has a "?", and with "?" otherwise; for
        // example "/group?x=1" plus "name=a" gives "/group?x=1&name=a".
        requestUrl = url + (query.isEmpty() ? "" : (url.contains("?") ? "&" : "?") + query);
        // The type is captured here because the finally block resets the field before any
        // exception reaches the caller.
        RequestType type = requestType;
        try {
            if (remoteClient.getVerbose()) {
                remoteClient.getOut().println("Request: " + type + " " + requestUrl);
            }
            log.debug("{} {}", type, requestUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setRequestMethod(type.name());
            // A value of zero or below leaves the connection's own timeouts in place; a positive
            // value sets both connect and read timeouts.
            int timeout = remoteClient.getInteger("connectionTimeout");
            if (timeout > 0) {
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
            }
            setConnectionProperties(connection);
            if (body != null) {
                connection.setDoOutput(true);
                // The content type header is sent only with a body: JSON for JSON content and form
                // encoding for every other type.
                connection.setRequestProperty("Content-Type", contentType == RequestContentType.JSON
                        ? "application/json; charset=UTF-8" : "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = connection.getResponseCode();
            responseUrl = connection.getURL();
            // Cookies are stored for error responses too, so a session the server sets is kept
            // either way.
            remoteClient.getCookieManager().storeCookies(connection);
            if (responseCode >= 400) {
                InputStream errorStream = connection.getErrorStream();
                String errorData = errorStream == null ? "" : streamToString(errorStream);
                if (remoteClient.getDebug()) {
                    remoteClient.getOut().println("Response code " + responseCode + ": " + errorData);
                }
                // The error body is kept in responseData so that callers catching the exception
                // can still read it.
                responseData = errorData;
                setErrorMessages(errorData);
                handleBadResponseCode(responseCode, type, requestUrl, true);
            } else {
                try (InputStream input = connection.getInputStream()) {
                    setResponseData(input);
                }
                if (remoteClient.getDebug()) {
                    remoteClient.getOut().println("Response: " + responseData);
                }
                // Subclasses can override this hook; it runs only after a response below 400 has
                // been read.
                requestExitPoint(connection);
            }
        } catch (IOException e) {
            // Connection and stream failures become a ClientException naming the URL. HTTP error
            // statuses have already been thrown as their own exceptions.
            throw new CliClient.ClientException("Could not connect to " + requestUrl + ". Error: " + e);
        } finally {
            // This reset runs on success, HTTP error and I/O error alike, so settings from a
            // failed request never leak into the next one.
            requestType = defaultRequestType == null ? RequestType.GET : defaultRequestType;
            parameters = new LinkedHashMap<>();
            postData = null;
        }
    }

    /** Basic authentication (unless anonymous) and the session cookies. */
    protected void setConnectionProperties(HttpURLConnection connection) throws CliClient.ClientException {
        // Cookies from earlier responses go out before the auth header, which together let the
        // server continue the session.
        remoteClient.getCookieManager().setCookies(connection);
        if (contentType == RequestContentType.JSON) {
            connection.setRequestProperty("Accept", "application/json");
        }
        connection.setRequestProperty("X-Atlassian-Token", "no-check");
        // No Authorization header is sent for the user "anonymous", for an empty or null user, or
        // when authorization is turned off.
        if (useAuthorization && !"anonymous".equals(remoteClient.getUser()) && StringUtils.isNotEmpty(remoteClient.getUser())) {
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (remoteClient.getUser() + ":" + remoteClient.getPassword()).getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** Hook after each successful request. */
    protected void requestExitPoint(HttpURLConnection connection) throws CliClient.ClientException, CliClient.RemoteRestException {
    }

    protected void setResponseData(InputStream inputStream) throws CliClient.ClientException {
        responseData = streamToString(inputStream);
    }

    protected byte[] streamToByteArray(InputStream inputStream, int size) throws IOException {
        // The size is only an initial capacity of at least 1024 bytes; the whole stream is always
        // read.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(size, 1024));
        inputStream.transferTo(output);
        return output.toByteArray();
    }

    protected String streamToString(InputStream inputStream) {
        try {
            // The response is decoded as UTF-8. A read failure is logged and gives "" instead of
            // an exception.
            return new String(streamToByteArray(inputStream, 0), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.debug("Could not read response", e);
            return "";
        }
    }

    /** Turns an HTTP error status into the exception for it, with the server's messages. */
    public void handleBadResponseCode(int code, RequestType type, String request, boolean useErrorMessages)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // The server's own messages, joined with spaces, are used when asked for and present;
        // otherwise a generic message names the type, URL and code.
        String message = useErrorMessages && !errorMessages.isEmpty() ? String.join(" ", errorMessages)
                : "Request " + type + " " + request + " failed with response code " + code + ".";
        switch (code) {
        case 400:
            throw new CliClient.RemoteInvalidRequestException(message);
        case 401:
            throw new CliClient.RemoteNotAuthorizedException(message);
        case 403:
            throw new CliClient.RemoteDisallowedException(message);
        case 404:
            throw new CliClient.RemoteResourceNotFoundException(message);
        case 429:
            throw new CliClient.RemoteRateLimitException(message);
        default:
            // Codes of 500 and above are server errors; any other unlisted code, for example 409,
            // gives a plain RemoteRestException.
            if (code >= 500) {
                throw new CliClient.RemoteInternalServerErrorException(message);
            }
            throw new CliClient.RemoteRestException(message);
        }
    }

    /** Collects the error messages of an error response; the error key's value by default. */
    protected void setErrorMessages(String errorData) {
        // Error bodies that are not JSON objects add no messages, so the generic message is used.
        JSONObject json = JsonUtils.getJsonOrNull(errorData);
        if (json != null) {
            addError(json, getErrorKey());
        }
    }

    public String getErrorKey() {
        return "message";
    }

    protected void addError(String message) {
        if (StringUtils.isNotBlank(message)) {
            errorMessages.add(message);
        }
    }

    protected void addError(JSONObject json, String key) {
        addError(JsonUtils.getStringOrNull(json, key));
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public void printErrorMessages(boolean verboseOnly) {
        if (!verboseOnly || remoteClient.getVerbose()) {
            for (String message : errorMessages) {
                remoteClient.getOut().println(message);
            }
        }
    }

    public String getResponseData() {
        return responseData;
    }

    public URL getResponseUrl() {
        return responseUrl;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public JSONObject getResponseJsonOrNull() {
        return JsonUtils.getJsonOrNull(responseData);
    }

    public JSONObject getResponseJson() throws CliClient.ClientException, CliClient.RemoteRestException {
        JSONObject json = getResponseJsonOrNull();
        if (json == null) {
            throw new CliClient.ClientException("Response from " + requestUrl + " is not a JSON object: "
                    + StringUtils.abbreviate(responseData, 200));
        }
        return json;
    }

    /** The response as a JSON object; an empty response is an empty object. */
    public JSONObject getResponseJsonLegacy() throws CliClient.ClientException, CliClient.RemoteRestException {
        // A blank response gives an empty object; any other non-object response still throws, as
        // in getResponseJson.
        return StringUtils.isBlank(responseData) ? new JSONObject() : getResponseJson();
    }

    public JSONArray getResponseJsonArrayOrNull() {
        Object object = JsonUtils.getJsonObjectOrNullAsObject(responseData);
        // Returns null both for a JSON object response and for unparseable text.
        return object instanceof JSONArray ? (JSONArray) object : null;
    }

    public JSONArray getResponseJsonArray() throws CliClient.ClientException {
        JSONArray array = getResponseJsonArrayOrNull();
        if (array == null) {
            throw new CliClient.ClientException("Response from " + requestUrl + " is not a JSON array.");
        }
        return array;
    }
}
