/*
 * Adds a changeable description to the id-and-name entity. The JSON constructor reads the id, name
 * and description keys through JsonUtils and passes them to the field constructor, so both
 * constructors fill the same three fields, and ordering and toString still work from the name
 * alone.
 */
package org.ellaria.common.entities;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;

/**
 * Entity with a number, a name and a description.
 */
@SuppressWarnings("serial")
public class IdNameDescriptionEntity extends IdNameEntity {

    protected String description;

    public IdNameDescriptionEntity(Long id, String name, String description) {
        super(id, name);
        this.description = description;
    }

    public IdNameDescriptionEntity(JSONObject json) throws CliClient.RemoteRestException {
        this(JsonUtils.getLong(json, "id"), JsonUtils.getString(json, "name"), JsonUtils.getString(json, "description"));
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
