/*
 * Adds a name to the numeric id and orders entities by name first, then by id; toString gives the
 * bare name.
 */
package org.ellaria.common.entities;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

/**
 * Entity with a number and a name; entities order by name, then by id.
 */
@SuppressWarnings("serial")
public class IdNameEntity extends IdEntity implements Comparable<IdNameEntity> {

    protected String name;

    public IdNameEntity(Long id, String name) {
        super(id);
        this.name = name;
    }

    public IdNameEntity(JSONObject json) {
        this(JsonUtils.getLong(json, "id"), JsonUtils.getString(json, "name"));
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(IdNameEntity other) {
        // String.valueOf turns a null name into the text "null", so such an entity sorts as that
        // word instead of failing.
        int result = String.valueOf(name).compareTo(String.valueOf(other.name));
        // Only reached on equal names; a null id counts as 0, so ids 5 and null compare as 5
        // against 0 and give a positive result.
        return result != 0 ? result : Long.compare(id == null ? 0 : id, other.id == null ? 0 : other.id);
    }

    @Override
    public String toString() {
        return name;
    }
}
