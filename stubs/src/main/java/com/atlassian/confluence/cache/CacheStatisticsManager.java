// Stand-in for the host's cache statistics, read off the caches of com.atlassian.cache.CacheManager and their settings.
package com.atlassian.confluence.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import org.ellaria.stubs.StandIn;

public class CacheStatisticsManager {

    /** The statistics of the named cache of this node; null when there is no such cache. */
    public CacheStatistics getLocalCacheStatistics(String cacheName) {
        CacheManager cacheManager = StandIn.service(CacheManager.class);
        if (cacheManager.getManagedCache(cacheName) == null) {
            return null;
        }
        Cache<Object, Object> cache = cacheManager.getCache(cacheName);
        return new CacheStatistics(StandIn.service(CacheConfigManager.class).getMaxCacheSize(cacheName), cache.getKeys().size());
    }
}
