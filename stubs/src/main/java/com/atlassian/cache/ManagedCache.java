// Stand-in for the host's view of a cache it manages.
package com.atlassian.cache;

public interface ManagedCache {

    String getName();
}
