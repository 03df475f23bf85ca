/*
 * Stand-in for one of the host's caches: a plain in-memory map that tells its listeners of each
 * entry added, updated and removed, and drops entries not read within the expiry its settings give.
 */
package com.atlassian.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Cache<K, V> implements ManagedCache {

    private final String name;
    private final CacheLoader<K, V> loader;
    private final CacheSettings settings;
    private final Map<K, V> values = new LinkedHashMap<>();
    private final Map<K, Long> accessed = new LinkedHashMap<>();
    private final List<CacheEntryListener<K, V>> listeners = new ArrayList<>();

    public Cache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        this.name = name;
        this.loader = loader;
        this.settings = settings;
    }

    @Override
    public String getName() {
        return name;
    }

    public synchronized V get(K key) {
        Long expiry = settings == null ? null : settings.getExpireAfterAccess();
        Long last = accessed.get(key);
        if (expiry != null && last != null && System.currentTimeMillis() - last > expiry) {
            V old = values.remove(key);
            accessed.remove(key);
            fire(key, null, old, Event.EVICT);
        }
        V value = values.get(key);
        if (value == null && loader != null) {
            value = loader.load(key);
            if (value != null) {
                put(key, value);
            }
        }
        if (value != null) {
            accessed.put(key, System.currentTimeMillis());
        }
        return value;
    }

    public synchronized void put(K key, V value) {
        V old = values.put(key, value);
        accessed.put(key, System.currentTimeMillis());
        fire(key, value, old, old == null ? Event.ADD : Event.UPDATE);
    }

    public synchronized void remove(K key) {
        V old = values.remove(key);
        accessed.remove(key);
        if (old != null) {
            fire(key, null, old, Event.REMOVE);
        }
    }

    public synchronized void removeAll() {
        for (K key : new ArrayList<>(values.keySet())) {
            remove(key);
        }
    }

    public synchronized Collection<K> getKeys() {
        return new ArrayList<>(values.keySet());
    }

    public synchronized boolean containsKey(K key) {
        return values.containsKey(key);
    }

    /**
     * includeValues is ignored, so events always carry the new and old values. The host leaves
     * those values out when includeValues is false.
     */
    public synchronized void addListener(CacheEntryListener<K, V> listener, boolean includeValues) {
        listeners.add(listener);
    }

    public synchronized void removeListener(CacheEntryListener<K, V> listener) {
        listeners.remove(listener);
    }

    private enum Event { ADD, UPDATE, REMOVE, EVICT }

    private void fire(K key, V value, V old, Event event) {
        CacheEntryEvent<K, V> entryEvent = new CacheEntryEvent<>(key, value, old);
        for (CacheEntryListener<K, V> listener : new ArrayList<>(listeners)) {
            switch (event) {
            case ADD: listener.onAdd(entryEvent); break;
            case UPDATE: listener.onUpdate(entryEvent); break;
            case REMOVE: listener.onRemove(entryEvent); break;
            default: listener.onEvict(entryEvent);
            }
        }
    }
}
