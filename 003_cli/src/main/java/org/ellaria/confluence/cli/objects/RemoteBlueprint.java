/*
 * Holds a content blueprint built from a JSON object.
 */
package org.ellaria.confluence.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.entities.StringIdNameDescriptionEntity;

public class RemoteBlueprint extends StringIdNameDescriptionEntity {

    protected String blueprintModuleKey;

    public RemoteBlueprint(JSONObject json) {
        // The id comes from "contentBlueprintId", and the name and description are passed through.
        super(JsonUtils.getString(json, "contentBlueprintId"), JsonUtils.getString(json, "name"),
                JsonUtils.getString(json, "description"));
        // The module key is read from "blueprintModuleCompleteKey", separately from the id.
        blueprintModuleKey = JsonUtils.getString(json, "blueprintModuleCompleteKey");
    }

    public String getBlueprintModuleKey() {
        return blueprintModuleKey;
    }

    public void setBlueprintModuleKey(String blueprintModuleKey) {
        this.blueprintModuleKey = blueprintModuleKey;
    }
}
