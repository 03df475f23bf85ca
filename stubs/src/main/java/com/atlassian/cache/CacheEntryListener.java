// Stand-in for the host's listener of cache entry changes.
package com.atlassian.cache;

public interface CacheEntryListener<K, V> {

    void onAdd(CacheEntryEvent<K, V> event);

    void onEvict(CacheEntryEvent<K, V> event);

    void onRemove(CacheEntryEvent<K, V> event);

    void onUpdate(CacheEntryEvent<K, V> event);
}
