// Stand-in for the host's event of one cache entry change.
package com.atlassian.cache;

public class CacheEntryEvent<K, V> {

    private final K key;
    private final V value;
    private final V oldValue;

    public CacheEntryEvent(K key, V value, V oldValue) {
        this.key = key;
        this.value = value;
        this.oldValue = oldValue;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public V getOldValue() {
        return oldValue;
    }
}
