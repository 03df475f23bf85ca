// Stand-in for the host's link in storage format, to the resource it names.
package com.atlassian.confluence.content.render.xhtml.model.links;

import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.ResourceIdentifier;

public class DefaultLink {

    private final ResourceIdentifier destination;

    DefaultLink(ResourceIdentifier destination) {
        this.destination = destination;
    }

    public static DefaultLinkBuilder builder() {
        return new DefaultLinkBuilder();
    }

    public ResourceIdentifier getDestinationResourceIdentifier() {
        return destination;
    }
}
