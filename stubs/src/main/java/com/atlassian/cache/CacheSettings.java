// Stand-in for the host's settings of one cache; kept as given.
package com.atlassian.cache;

public class CacheSettings {

    /**
     * Each unset flag reads false here, while the library's settings return null for a value that
     * was never set.
     */
    private final boolean flushable;
    private final boolean local;
    private final boolean replicateViaCopy;
    private final Long expireAfterAccessMillis;

    CacheSettings(boolean flushable, boolean local, boolean replicateViaCopy, Long expireAfterAccessMillis) {
        this.flushable = flushable;
        this.local = local;
        this.replicateViaCopy = replicateViaCopy;
        this.expireAfterAccessMillis = expireAfterAccessMillis;
    }

    public boolean getFlushable() {
        return flushable;
    }

    public boolean getLocal() {
        return local;
    }

    public boolean getReplicateViaCopy() {
        return replicateViaCopy;
    }

    public Long getExpireAfterAccess() {
        return expireAfterAccessMillis;
    }
}
