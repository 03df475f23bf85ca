/*
 * Captures a version block at construction: number, message, the "when" string, the modifying user
 * and the minor-edit flag, plus a back reference to its RemoteContent. No setters are declared.
 */
package org.ellaria.confluence.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

/**
 * The version block of a content object: its number, message, when it was made and by whom.
 */
public class RemoteVersion {

    protected final RemoteContent content;
    protected Integer number;
    protected String message;
    protected String modified;
    protected RemoteUser modifier;
    protected boolean minorEdit;

    public RemoteVersion(RemoteContent content, JSONObject json) {
        this.content = content;
        this.number = JsonUtils.getInteger(json, "number");
        this.message = JsonUtils.getString(json, "message");
        this.modified = JsonUtils.getString(json, "when");
        // The "by" entry is fetched as a string and handed to JsonUtils.getJson, whose result
        // builds the RemoteUser; this line runs on every construction, so modifier is set even
        // when "by" is absent.
        this.modifier = new RemoteUser(JsonUtils.getJson(JsonUtils.getString(json, "by")));
        this.minorEdit = JsonUtils.getBoolean(json, "minorEdit");
    }

    public RemoteContent getContent() {
        return content;
    }

    public Integer getNumber() {
        return number;
    }

    public String getMessage() {
        return message;
    }

    public String getModified() {
        return modified;
    }

    public RemoteUser getModifier() {
        return modifier;
    }

    public boolean isMinorEdit() {
        return minorEdit;
    }
}
