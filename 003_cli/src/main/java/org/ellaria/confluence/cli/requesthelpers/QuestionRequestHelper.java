/*
 * Talks to the questions REST service and turns its JSON error bodies into error messages.
 */
package org.ellaria.confluence.cli.requesthelpers;

import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;

public class QuestionRequestHelper extends DefaultRequestHelper {

    protected final ConfluenceClient client;

    public static final String DEFAULT_SERVICE = "/rest/questions";

    public QuestionRequestHelper(ConfluenceClient client) {
        super(client, DEFAULT_SERVICE);
        this.client = client;
    }

    public String getErrorKey() {
        return "errMsg";
    }


    @Override
    protected void setErrorMessages(String errorData) {

        try {
            // Errors are collected from a "messages" list, an "errors" value and a "message"
            // field. Any parse or cast failure is swallowed and its stack trace printed only in
            // debug mode, so a malformed body stops collection without throwing.
            JSONObject jsonResponse = client.getJsonWithVerboseLogging(errorData);
            List<String> list = (List<String>) jsonResponse.get("messages");
            if (list != null) {
                for (String message : list) {
                    addError(message);
                }
            }
            addError(JsonUtils.getString(jsonResponse, "errors"));
            addError(jsonResponse, "message");
        } catch (Exception ignore) {
            if (client.getDebug()) {
                ignore.printStackTrace();
            }
        }
    }
}
