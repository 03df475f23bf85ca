/*
 * Reads a question author's id from the "name" key and display name from "fullName" once, at
 * construction; both fields are final afterwards.
 */
package org.ellaria.confluence.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

/**
 * The author of a question as the questions service names it.
 */
public class RemoteQuestionsUser {

    protected final String userId;
    protected final String displayName;

    public RemoteQuestionsUser(JSONObject json) {
        this.userId = JsonUtils.getString(json, "name");
        this.displayName = JsonUtils.getString(json, "fullName");
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
