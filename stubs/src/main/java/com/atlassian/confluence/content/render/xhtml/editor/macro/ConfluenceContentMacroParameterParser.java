// Stand-in for the host's parser of a macro parameter that names a page ("SPACE:Title" or "Title").
package com.atlassian.confluence.content.render.xhtml.editor.macro;

import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.PageResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.ResourceIdentifier;
import com.atlassian.confluence.renderer.PageContext;

public class ConfluenceContentMacroParameterParser {

    /** A page named without its space is one of the space of the page context. */
    public ResourceIdentifier parse(String value, PageContext pageContext) {
        int colon = value.indexOf(':');
        String spaceKey = colon < 0 ? (pageContext == null ? null : pageContext.getSpaceKey()) : value.substring(0, colon).trim();
        return new PageResourceIdentifier(spaceKey, value.substring(colon + 1).trim());
    }
}
