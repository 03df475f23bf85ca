/*
 * Lazily created singleton holding one OSCache GeneralCacheAdministrator, made together with the
 * instance; CacheExtractor reads it when each extractor is constructed.
 */
package org.ellaria.confluence.cache;

import com.opensymphony.oscache.general.GeneralCacheAdministrator;

/**
 * This is used by the index extractor.
 */
public class CacheManager {
    private final GeneralCacheAdministrator admin = new GeneralCacheAdministrator();

    private static CacheManager instance = null;

    private CacheManager() {}

    protected static CacheManager instance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    protected GeneralCacheAdministrator getGeneralCacheAdministrator() {
        return admin;
    }
}
