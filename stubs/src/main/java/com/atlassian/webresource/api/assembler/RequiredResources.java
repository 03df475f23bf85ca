// Stand-in for the host's list of web resources and contexts required by a page.
package com.atlassian.webresource.api.assembler;

import java.util.LinkedHashSet;
import java.util.Set;

public class RequiredResources {

    private final Set<String> webResources = new LinkedHashSet<>();
    private final Set<String> contexts = new LinkedHashSet<>();

    public RequiredResources requireWebResource(String moduleCompleteKey) {
        webResources.add(moduleCompleteKey);
        return this;
    }

    public RequiredResources requireContext(String context) {
        contexts.add(context);
        return this;
    }

    public Set<String> getWebResources() {
        return webResources;
    }

    public Set<String> getContexts() {
        return contexts;
    }
}
