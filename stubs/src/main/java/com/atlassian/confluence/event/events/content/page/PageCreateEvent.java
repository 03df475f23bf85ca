// Stand-in for the host's event of a page being created.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageCreateEvent {

    private final Page page;

    public PageCreateEvent(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }
}
