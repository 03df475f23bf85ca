// Stand-in for the host's web resource assembler of one page.
package com.atlassian.webresource.api.assembler;

public class WebResourceAssembler {

    private final RequiredResources resources = new RequiredResources();
    private final AssembledResources assembled = new AssembledResources(resources);

    public RequiredResources resources() {
        return resources;
    }

    public AssembledResources assembled() {
        return assembled;
    }
}
