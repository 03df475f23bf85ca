// Stand-in for the host's style sheet web resource.
package com.atlassian.webresource.api.assembler.resource;

public class PluginCssResource extends PluginUrlResource {

    public PluginCssResource(String staticUrl) {
        super(staticUrl);
    }
}
