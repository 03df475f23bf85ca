// Stand-in for the host's builder of cache settings.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {

    private boolean flushable;
    private boolean local;
    private boolean replicateViaCopy;
    private Long expireAfterAccessMillis;

    public CacheSettingsBuilder flushable() {
        flushable = true;
        return this;
    }

    public CacheSettingsBuilder local() {
        local = true;
        return this;
    }

    public CacheSettingsBuilder remote() {
        local = false;
        return this;
    }

    public CacheSettingsBuilder replicateViaCopy() {
        replicateViaCopy = true;
        return this;
    }

    public CacheSettingsBuilder expireAfterAccess(long time, TimeUnit unit) {
        expireAfterAccessMillis = unit.toMillis(time);
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(flushable, local, replicateViaCopy, expireAfterAccessMillis);
    }
}
