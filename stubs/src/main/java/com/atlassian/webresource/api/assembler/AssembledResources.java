// Stand-in for the host's resources assembled from what a page required (contexts and web resources).
package com.atlassian.webresource.api.assembler;

import com.atlassian.plugin.webresource.assembler.DefaultWebResourceSet;

import java.util.LinkedHashSet;
import java.util.Set;

public class AssembledResources {

    private final RequiredResources required;
    private final Set<String> drained = new LinkedHashSet<>();

    public AssembledResources(RequiredResources required) {
        this.required = required;
    }

    /** All that was required so far, leaving it to be included still. */
    public WebResourceSet peek() {
        return new DefaultWebResourceSet(required.getContexts(), required.getWebResources());
    }

    /** What was required since the last drain, now counted as included. */
    public WebResourceSet drainIncludedResources() {
        Set<String> contexts = new LinkedHashSet<>(required.getContexts());
        Set<String> webResources = new LinkedHashSet<>(required.getWebResources());
        contexts.removeIf(context -> !drained.add("context:" + context));
        webResources.removeIf(key -> !drained.add(key));
        return new DefaultWebResourceSet(contexts, webResources);
    }
}
