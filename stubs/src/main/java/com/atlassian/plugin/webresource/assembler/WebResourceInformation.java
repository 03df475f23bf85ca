// Stand-in for the host's web resources of one loading phase: their data and their URLs.
package com.atlassian.plugin.webresource.assembler;

import com.atlassian.webresource.api.assembler.resource.ResourcePhase;
import com.atlassian.webresource.api.data.PluginDataResource;

import java.util.Collection;

public class WebResourceInformation {

    private final ResourcePhase resourcePhase;
    private final Collection<PluginDataResource> data;
    private final Collection<ResourceUrl> resourceUrls;

    public WebResourceInformation(ResourcePhase resourcePhase, Collection<PluginDataResource> data, Collection<ResourceUrl> resourceUrls) {
        this.resourcePhase = resourcePhase;
        this.data = data;
        this.resourceUrls = resourceUrls;
    }

    public ResourcePhase getResourcePhase() {
        return resourcePhase;
    }

    public Collection<PluginDataResource> getData() {
        return data;
    }

    public Collection<ResourceUrl> getResourceUrls() {
        return resourceUrls;
    }
}
