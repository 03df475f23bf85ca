// Stand-in for the host's reference to a page: its space key (null for the current space) and title.
package com.atlassian.confluence.content.render.xhtml.model.resource.identifiers;

public class PageResourceIdentifier implements ResourceIdentifier {

    private final String spaceKey;
    private final String title;

    public PageResourceIdentifier(String spaceKey, String title) {
        this.spaceKey = (spaceKey == null || spaceKey.isEmpty()) ? null : spaceKey;
        this.title = title;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getTitle() {
        return title;
    }

    /** "SPACE:Title", or the title alone when no space is named. */
    @Override
    public String toString() {
        return spaceKey == null ? title : spaceKey + ":" + title;
    }
}
