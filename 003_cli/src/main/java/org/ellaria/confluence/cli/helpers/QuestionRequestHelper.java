package org.ellaria.confluence.cli.helpers;

import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;

/**
 * Servlet request helper class for REST questions responses.
 */
public class QuestionRequestHelper extends DefaultRequestHelper
{

    /** CLI support. */
    protected final ConfluenceClient client;

    /** Question helper URI, i.e. the part after the root context. */
    public static final String DEFAULT_SERVICE = "/rest/questions";

    /**
     * Create a new question helper object.
     *
     * @param client CLI support
     */
    public QuestionRequestHelper(ConfluenceClient client)
    {
        super(client, DEFAULT_SERVICE);
        this.client = client;
    }

    /**
     * Return the JSON error key.
     *
     * @return JSON error key
     */
    @Override
    public String getErrorKey()
    {
        return "errMsg"; // JSON error message key in JSP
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

            @SuppressWarnings("unchecked")
            List<String> list = (List<String>) jsonResponse.get("messages");

            if (list != null)
            {
                for (String s : list)
                    addError(s);
            }
            // "errors" and "message" are always added as well, in addition to any "messages"
            // entries.
            addError(JsonUtils.getString(jsonResponse, "errors"));
            addError(jsonResponse, "message");
        }
        catch (Exception ignore)
        {
            if (client.getDebug())
                ignore.printStackTrace();
        }
    }

}
