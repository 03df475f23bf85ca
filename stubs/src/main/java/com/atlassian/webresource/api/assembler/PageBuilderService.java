// Stand-in for the host's page builder: keeps the web resources and contexts a request asks for.
package com.atlassian.webresource.api.assembler;

public class PageBuilderService {

    private final WebResourceAssembler assembler = new WebResourceAssembler();

    public WebResourceAssembler assembler() {
        return assembler;
    }
}
