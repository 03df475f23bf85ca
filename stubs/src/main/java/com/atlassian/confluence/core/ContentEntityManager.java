// Stand-in for the host's store of content by id (org.ellaria.stubs.HostStore).
package com.atlassian.confluence.core;

import org.ellaria.stubs.HostStore;

public class ContentEntityManager {

    public ContentEntityObject getById(long id) {
        return HostStore.page(id);
    }
}
