// Stand-in for the host's blog post; the stand-in store keeps pages only.
package com.atlassian.confluence.pages;

public class BlogPost extends AbstractPage {

    public static final String CONTENT_TYPE = "blogpost";

    @Override
    public String getType() {
        return CONTENT_TYPE;
    }
}
