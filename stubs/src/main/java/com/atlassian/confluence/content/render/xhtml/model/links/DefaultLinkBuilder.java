// Stand-in for the host's builder of links.
package com.atlassian.confluence.content.render.xhtml.model.links;

import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.ResourceIdentifier;

public class DefaultLinkBuilder {

    private ResourceIdentifier destination;

    public DefaultLinkBuilder withDestinationResourceIdentifier(ResourceIdentifier destination) {
        this.destination = destination;
        return this;
    }

    public DefaultLink build() {
        return new DefaultLink(destination);
    }
}
