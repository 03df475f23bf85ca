// Stand-in for the host's page, kept by org.ellaria.stubs.HostStore as a file of its space.
package com.atlassian.confluence.pages;

import org.ellaria.stubs.HostStore;

import java.util.List;

public class Page extends AbstractPage {

    public static final String CONTENT_TYPE = "page";

    @Override
    public String getType() {
        return CONTENT_TYPE;
    }

    public Page getParent() {
        String parent = HostStore.properties(this).getProperty("parent");
        return parent == null ? null : HostStore.page(spaceKey, parent);
    }

    public List<Page> getChildren() {
        return HostStore.children(this);
    }
}
