// Stand-in for the host's page template: a name, the space it belongs to (none: global) and its body.
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.spaces.Space;

public class PageTemplate implements Cloneable {

    private String name;
    private String content;
    private Space space;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
