// Stand-in for the host's web resource served from a URL: a batch of a context or of one web resource.
package com.atlassian.webresource.api.assembler.resource;

import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.assembler.WebResource;

public abstract class PluginUrlResource implements WebResource {

    private final String staticUrl;

    protected PluginUrlResource(String staticUrl) {
        this.staticUrl = staticUrl;
    }

    public String getStaticUrl(UrlMode urlMode) {
        return staticUrl;
    }

    @Override
    public String toString() {
        return staticUrl;
    }
}
