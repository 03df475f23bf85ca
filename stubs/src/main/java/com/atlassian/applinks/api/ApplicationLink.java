// Stand-in for a link from the host to another application: its id, name and addresses.
package com.atlassian.applinks.api;

import java.net.URI;

public class ApplicationLink {

    private final String id;
    private final String name;
    private final URI rpcUrl;
    private final URI displayUrl;

    public ApplicationLink(String id, String name, URI rpcUrl, URI displayUrl) {
        this.id = id;
        this.name = name;
        this.rpcUrl = rpcUrl;
        this.displayUrl = displayUrl;
    }

    public ApplicationId getId() {
        return new ApplicationId(id);
    }

    public String getName() {
        return name;
    }

    public URI getRpcUrl() {
        return rpcUrl;
    }

    public URI getDisplayUrl() {
        return displayUrl;
    }
}
