// Stand-in for the host's loader of missing cache values.
package com.atlassian.cache;

public interface CacheLoader<K, V> {

    V load(K key);
}
