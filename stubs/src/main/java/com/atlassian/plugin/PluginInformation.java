// Stand-in for the information of a plug-in's descriptor (plugin-info: version and params).
package com.atlassian.plugin;

import java.util.Map;

public class PluginInformation {

    private final String version;
    private final Map<String, String> parameters;

    public PluginInformation(String version, Map<String, String> parameters) {
        this.version = version;
        this.parameters = parameters;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
