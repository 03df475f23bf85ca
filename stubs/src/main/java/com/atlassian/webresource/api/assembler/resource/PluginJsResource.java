// Stand-in for the host's script web resource.
package com.atlassian.webresource.api.assembler.resource;

public class PluginJsResource extends PluginUrlResource {

    public PluginJsResource(String staticUrl) {
        super(staticUrl);
    }
}
