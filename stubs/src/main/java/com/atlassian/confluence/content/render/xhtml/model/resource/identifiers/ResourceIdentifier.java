// Stand-in for the host's reference to a resource (a page, an attachment, ...) in storage format.
package com.atlassian.confluence.content.render.xhtml.model.resource.identifiers;

public interface ResourceIdentifier {
}
