// Stand-in for the host's statistics of one cache: its largest allowed and its current number of entries.
package com.atlassian.confluence.cache;

public class CacheStatistics {

    private final long maxSize;
    private final long size;

    public CacheStatistics(long maxSize, long size) {
        this.maxSize = maxSize;
        this.size = size;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public long getSize() {
        return size;
    }
}
