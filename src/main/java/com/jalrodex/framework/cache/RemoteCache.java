/*
 * Declares a generic cache whose writes take an msExpires argument and report success as a
 * boolean, with batch lookup by list or varargs.
 */
package com.jalrodex.framework.cache;

import java.util.List;
import java.util.Map;

public interface RemoteCache<K, V> {
    public V get(K key);
    public boolean remove(K key);
    public boolean put(K key, V result, long msExpires);
    public boolean replace(K key, V result, long msExpires);
    public Map<K, V> getKeys(List<K> keys);
    public Map<K, V> getKeys(K... keys);
}
