package org.ellaria.confluence.cli.helpers;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;

/**
 * Servlet request helper class.
 */
public class RequestHelper extends DefaultRequestHelper
{

    /** CLI support. */
    protected final ConfluenceClient client;

    /**
     * Create a new servlet request helper object.
     *
     * @param client CLI support
     */
    public RequestHelper(ConfluenceClient client)
    {
        super(client);

        this.client = client;
   }

    /**
     * Set response error messages.
     *
     * @param errorData response error data
     */
    @Override
    protected void setErrorMessages(String errorData)
    {
        Object object = JsonUtils.getJsonObjectOrNullAsObject(errorData);

        if (object != null)
        {
            if (client.getDebug())
                client.getOut().println("Error data: " + object);

            if (object instanceof JSONObject)
                setErrorMessages((JSONObject) object);
            else if (object instanceof JSONArray)
                setErrorMessages((JSONArray) object);
        }
    }

    /**
     * Set response error messages from an object.
     *
     * @param object response object data
     */
    protected void setErrorMessagesFromObject(Object object)
    {
        if (object instanceof String)
            addError((String) object);
        else if (object instanceof JSONObject)
            setErrorMessages((JSONObject) object);
        else if (object instanceof JSONArray)
            setErrorMessages((JSONArray) object);
    }

    /**
     * Set response error messages from a JSON object.
     *
     * @param json JSON object
     */
    protected void setErrorMessages(JSONObject json)
    {
        if (json != null)
        {
            // "translation" replaces "message" when present; all other keys are read
            // independently, so one response can add several errors.
            Object object = json.get("translation");

            if (object == null)
                object = json.get("message");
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
     * Add all error messages from a JSON array.
     *
     * @param array JSON array
     */
    protected void setErrorMessages(JSONArray array)
    {
        if (array != null)
        {
            for (Object object : array)
            {
                // String, object and array entries are all read here.
                setErrorMessagesFromObject(object);
            }
        }

    }

    /**
     * Make the URL request, retrying up to 5 times with a pause when the server reports a rate limit.
     *
     * @param url request URL
     * @throws CliClient.ClientException if an unspecified error occurred
     * @throws CliClient.RemoteRestException if an error occurred with a REST request
     */
    @Override
    public void makeUrlRequest(String url)
        throws CliClient.ClientException, CliClient.RemoteRestException
    {
        int retries = 0;

        // At most 5 attempts with 2 s pauses between them. After the fifth rate limit the
        // exception is thrown to the caller.
        while (retries < 5)
        {
            try
            {
                super.makeUrlRequest(url);
                break;
            }
            catch (CliClient.RemoteRateLimitException e)
            {
                if (++retries >= 5)
                    throw e;
                CliUtils.sleep(2000L);
            }
        }
    }
}
