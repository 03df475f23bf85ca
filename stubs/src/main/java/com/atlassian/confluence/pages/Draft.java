// Stand-in for the host's draft of a page, with the version of the page it was started from.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Draft extends ContentEntityObject {

    private int pageVersion;

    @Override
    public String getType() {
        return "draft";
    }

    public int getPageVersion() {
        return pageVersion;
    }

    public void setPageVersion(int pageVersion) {
        this.pageVersion = pageVersion;
    }
}
