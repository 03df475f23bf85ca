// Stand-in for the host's URL of one web resource in an assembled set.
package com.atlassian.plugin.webresource.assembler;

import com.atlassian.webresource.api.assembler.resource.PluginUrlResource;

public class ResourceUrl {

    private final PluginUrlResource pluginUrlResource;

    public ResourceUrl(PluginUrlResource pluginUrlResource) {
        this.pluginUrlResource = pluginUrlResource;
    }

    public PluginUrlResource getPluginUrlResource() {
        return pluginUrlResource;
    }
}
