// Stand-in for the host's base class of pages and blog posts.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import org.ellaria.stubs.HostStore;

public abstract class AbstractPage extends ContentEntityObject {

    public Space getSpace() {
        return HostStore.space(spaceKey);
    }
}
