// Stand-in for the host's event that a page was created.
package com.atlassian.confluence.event.events.content.page.async;

public class PageCreatedEvent {

    private final long pageId;

    public PageCreatedEvent(long pageId) {
        this.pageId = pageId;
    }

    public long getPageId() {
        return pageId;
    }
}
