/*
 * Declares a map-like cache with lookup, insertion, removal, clearing, a size and a maximum
 * capacity accessor.
 */
package com.jalrodex.framework.cache;

public interface LocalCache<K, V> {
    public V get(final Object key);
    public V put(final K key, final V result);
    public V remove(final Object key);
    public boolean containsKey(final Object key);
    public void clear();
    public int size();
    public int getMaxCapacity();
}
