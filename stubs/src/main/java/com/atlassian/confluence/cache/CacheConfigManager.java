/*
 * Stand-in for the host's cache settings: the largest number of entries each named cache may hold,
 * kept as a setting of the stand-in home. A cache with no size of its own may hold DEFAULT_MAX_SIZE.
 */
package com.atlassian.confluence.cache;

import org.ellaria.stubs.HostStore;

public class CacheConfigManager {

    public static final int DEFAULT_MAX_SIZE = 1000;

    private static final String CONTEXT = "standin.cache.maxSize";

    public void changeMaxCacheSize(String cacheName, int maxSize) {
        HostStore.setSetting(CONTEXT, cacheName, maxSize);
    }

    public int getMaxCacheSize(String cacheName) {
        Object size = HostStore.setting(CONTEXT, cacheName);
        return size == null ? DEFAULT_MAX_SIZE : (Integer) size;
    }
}
