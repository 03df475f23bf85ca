// Stand-in for the host's listener base that ignores every cache event.
package com.atlassian.cache;

public class CacheEntryAdapter<K, V> implements CacheEntryListener<K, V> {

    @Override
    public void onAdd(CacheEntryEvent<K, V> event) {
    }

    @Override
    public void onEvict(CacheEntryEvent<K, V> event) {
    }

    @Override
    public void onRemove(CacheEntryEvent<K, V> event) {
    }

    @Override
    public void onUpdate(CacheEntryEvent<K, V> event) {
    }
}
