/*
 * Returns the process-wide DefaultCacheAdministrator, creating it on first use from the Bandana
 * settings for cache capacity and maximum entries.
 */
package org.ellaria.confluence.cache;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.confluence.cache.library.admin.CacheAdministrator;
import org.ellaria.confluence.cache.library.admin.DefaultCacheAdministrator;
import org.ellaria.confluence.cache.library.bean.Config;

public class CacheManagerCurrent {
    /**
     * Overwritten on every getCacheAdministrator call.
     */
    private static CacheAdministrator admin;

    private static CacheManagerCurrent instance = null;

    private CacheManagerCurrent() {}

    public static CacheManagerCurrent instance() {
        if (instance == null) {
            instance = new CacheManagerCurrent();
        }
        return instance;
    }

    public CacheAdministrator getCacheAdministrator(BandanaManager bandanaManager, BandanaContext bandanaContext) {
        // An existing administrator is reused as is, so the Bandana settings are read only when
        // none exists yet, and later changes to them do not alter it.
        admin = DefaultCacheAdministrator.getCacheAdministrator();

        if (admin == null) {
            Config config = new Config();

            config.setCacheKey(Constants.CACHE_KEY);

            config.setCacheCapacity(getCacheCapacity(bandanaManager, bandanaContext));
            config.setMaxEntries(getMaxEntries(bandanaManager, bandanaContext));

            admin = DefaultCacheAdministrator.getInstance(config);
        }
        return admin;
    }

    protected Integer getMaxEntries(BandanaManager bandanaManager, BandanaContext bandanaContext) {
        String maxEntries = (String)bandanaManager.getValue(bandanaContext, Constants.maxEntriesKey);
        // A null or blank setting falls back to 1000, and a stored "500" gives 500. Non-numeric
        // text makes Integer.valueOf throw NumberFormatException.
        if (! StringUtils.isBlank(maxEntries)) {
            return Integer.valueOf(maxEntries);
        }
        return Constants.DEFAULT_MAX_ENTRIES;
    }

    protected Integer getCacheCapacity(BandanaManager bandanaManager, BandanaContext bandanaContext) {
        String cacheCapacity = (String)bandanaManager.getValue(bandanaContext, Constants.cacheCapacityKey);
        // Same rule as for max entries, with a default of 100.
        if (! StringUtils.isBlank(cacheCapacity)) {
            return Integer.valueOf(cacheCapacity);
        }
        return Constants.DEFAULT_CACHE_CAPACITY;
    }
}
