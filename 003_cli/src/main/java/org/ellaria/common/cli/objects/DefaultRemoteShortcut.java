/*
 * A shortcut entity read from one server JSON object. Its JSON keys are mapped to fields, so
 * "title" becomes the name and "styleClass" the type. It writes itself as labelled lines or as one
 * quoted CSV row, with id, name, URL and type in the same order both ways. findByNameOrId looks up
 * a shortcut in a list.
 */
package org.ellaria.common.cli.objects;

import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.AbstractEntity;

/**
 * A shortcut (link) as the server describes it.
 */
@SuppressWarnings("serial")
public class DefaultRemoteShortcut extends AbstractEntity {

    protected String id;
    protected String name;
    protected String url;
    protected String type;
    protected Integer position;
    protected Boolean hidden;
    /**
     * Position, hidden and canHide are read and exposed by getters but do not appear in either
     * output form.
     */
    protected Boolean canHide;

    public DefaultRemoteShortcut(JSONObject json) {
        id = JsonUtils.getString(json, "id");
        // The server's "title" key supplies the name that getName returns and that findByNameOrId
        // matches.
        name = JsonUtils.getString(json, "title");
        url = JsonUtils.getString(json, "url");
        // The server's style class serves as the shortcut type.
        type = JsonUtils.getString(json, "styleClass");
        position = JsonUtils.getIntegerOrNull(json, "position");
        hidden = JsonUtils.getBoolean(json, "hidden");
        canHide = JsonUtils.getBoolean(json, "canHide");
    }

    @Override
    public void appendFormattedOutput(StringBuilder output) {
        // Same four fields, in the same order, as the CSV row below.
        PrettyUtils.appendLine(output, "Id", getIdString());
        PrettyUtils.appendLine(output, "Name", getName());
        PrettyUtils.appendLine(output, "URL", getUrl());
        PrettyUtils.appendLine(output, "Type", type);
    }

    @Override
    public void appendCsv(StringBuilder output) {
        CliUtils.appendDoubleQuoteStringWithComma(output, getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(output, getName());
        CliUtils.appendDoubleQuoteStringWithComma(output, getUrl());
        // The last column is written without the comma suffix used for the first three.
        CliUtils.appendDoubleQuoteString(output, type);
    }

    public String getIdString() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public Integer getPosition() {
        return position;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public Boolean getCanHide() {
        return canHide;
    }

    /** The first shortcut whose id, or else whose name (ignoring case), is the value. */
    public static <T extends DefaultRemoteShortcut> T findByNameOrId(String value, List<T> list) {
        if (value != null && list != null) {
            for (T shortcut : list) {
                if (value.equals(shortcut.getIdString())) {
                    return shortcut;
                }
            }
            for (T shortcut : list) {
                if (value.equalsIgnoreCase(shortcut.getName())) {
                    return shortcut;
                }
            }
        }
        return null;
    }
}
