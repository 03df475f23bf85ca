// Stand-in for the host's page manager: the pages of org.ellaria.stubs.HostStore.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;

import org.ellaria.stubs.HostStore;

public class PageManager {

    public Page getPage(String spaceKey, String title) {
        return HostStore.page(spaceKey, title);
    }

    public Page getPage(long id) {
        return HostStore.page(id);
    }

    public List<Page> getPages(Space space, boolean currentOnly) {
        // currentOnly is ignored here, unlike Confluence, which then leaves out non-current pages.
        return HostStore.pages(space.getKey());
    }

    /** The children of the page, their children and so on. */
    public List<Page> getDescendents(Page page) {
        List<Page> descendents = new ArrayList<>();
        for (Page child : page.getChildren()) {
            descendents.add(child);
            descendents.addAll(getDescendents(child));
        }
        return descendents;
    }
}
