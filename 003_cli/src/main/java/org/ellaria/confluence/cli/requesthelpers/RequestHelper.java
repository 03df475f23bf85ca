/*
 * Default REST request helper for Confluence, which extracts error messages from JSON error bodies
 * of any shape and retries requests that hit a rate limit. JSON objects, arrays and strings are
 * walked recursively, so every string in a nested error structure ends up as its own message
 * through addError.
 */
package org.ellaria.confluence.cli.requesthelpers;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;

public class RequestHelper extends DefaultRequestHelper {

    protected final ConfluenceClient client;

    public RequestHelper(ConfluenceClient client) {
        super(client);
        this.client = client;
    }

    protected void setErrorMessages(String errorData) {
        // Error data that does not parse as JSON yields null and adds no messages.
        Object jsonObject = JsonUtils.getJsonObjectOrNullAsObject(errorData);
        if (jsonObject != null) {
            if (client.getDebug()) {
                client.getOut().println("Error data: " + jsonObject);
            }
            if (jsonObject instanceof JSONObject) {
                setErrorMessages((JSONObject) jsonObject);
            } else if (jsonObject instanceof JSONArray) {
                setErrorMessages((JSONArray) jsonObject);
            }
        }
    }

    /**
     * Strings become messages, while objects and arrays recurse; any other value type, including
     * null, is ignored.
     */
    protected void setErrorMessagesFromObject(Object object) {
        if (object instanceof String) {
            addError((String) object);
        } else if (object instanceof JSONObject) {
            setErrorMessages((JSONObject) object);
        } else if (object instanceof JSONArray) {
            setErrorMessages((JSONArray) object);
        }
    }

    protected void setErrorMessages(JSONObject jsonResponse) {
        if (jsonResponse != null) {
            // A "translation" value is preferred over "message". Each remaining key is added as
            // well, so one response can contribute several messages.
            Object object =  jsonResponse.get("translation");
            if (object == null) {
                object =  jsonResponse.get("message");
            }
            setErrorMessagesFromObject(object);
            setErrorMessagesFromObject(jsonResponse.get("messages"));
            setErrorMessagesFromObject(jsonResponse.get("error"));
            setErrorMessagesFromObject(jsonResponse.get("errors"));
            setErrorMessagesFromObject(jsonResponse.get("errorMessages"));
            setErrorMessagesFromObject(jsonResponse.get("data"));
            setErrorMessagesFromObject(jsonResponse.get("key"));
        }
    }

    /**
     * String, object and array elements are all read.
     */
    protected void setErrorMessages(JSONArray jsonArray) {
        if (jsonArray != null) {
            for (Object object : jsonArray) {
                setErrorMessagesFromObject(object);
            }
        }
    }

    @Override
    public void makeUrlRequest(String request) throws CliClient.ClientException, CliClient.RemoteRestException {
        // There are at most five attempts, with a two-second pause between them. Only rate-limit
        // errors are retried, and others propagate at once. A fifth rate-limit failure in a row
        // (tries 4) is rethrown, so the worst case sleeps four times, about eight seconds.
        final int MAX_TRIES = 5;
        int tries = 0;
        do {
            try {
                super.makeUrlRequest(request);
                break;
            } catch (CliClient.RemoteRateLimitException e) {
                if (tries + 1 >= MAX_TRIES) {
                    throw e;
                }
                CliUtils.sleep(2000);
            }
        } while (++tries < MAX_TRIES);
    }
}
