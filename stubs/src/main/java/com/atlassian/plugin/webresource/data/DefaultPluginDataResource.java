// Stand-in for the host's data web resource: a key and its JSON data.
package com.atlassian.plugin.webresource.data;

import com.atlassian.webresource.api.data.PluginDataResource;

public class DefaultPluginDataResource implements PluginDataResource {

    private final String key;
    private final String json;

    public DefaultPluginDataResource(String key, String json) {
        this.key = key;
        this.json = json;
    }

    @Override
    public String getKey() {
        return key;
    }

    public String getJson() {
        return json;
    }

    @Override
    public String toString() {
        return key;
    }
}
