package org.ellaria.confluence.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

/**
 * The page or blog that holds an attachment or comment, as the container block names it.
 */
public class RemoteContainer {

    /**
     * Holds the container's id, title and type exactly as the JSON block gives them.
     */
    protected final String idString;
    protected final String title;
    protected final String type;

    public RemoteContainer(JSONObject json) {
        // The id is kept as a string; nothing here parses it as a number.
        this.idString = JsonUtils.getString(json, "id");
        this.title = JsonUtils.getString(json, "title");
        this.type = JsonUtils.getString(json, "type");
    }

    public String getIdString() {
        return idString;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
