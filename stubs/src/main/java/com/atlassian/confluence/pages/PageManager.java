// Stand-in for the host's page manager: the pages of org.ellaria.stubs.HostStore.
package com.atlassian.confluence.pages;

import org.ellaria.stubs.HostStore;

public class PageManager {

    public Page getPage(String spaceKey, String title) {
        return HostStore.page(spaceKey, title);
    }

    public Page getPage(long id) {
        return HostStore.page(id);
    }
}
