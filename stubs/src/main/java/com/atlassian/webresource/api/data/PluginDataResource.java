// Stand-in for the host's web resource that hands data to the page's scripts.
package com.atlassian.webresource.api.data;

import com.atlassian.webresource.api.assembler.WebResource;

public interface PluginDataResource extends WebResource {

    String getKey();
}
