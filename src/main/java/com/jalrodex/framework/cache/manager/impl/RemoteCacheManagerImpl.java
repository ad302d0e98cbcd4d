/*
 * Adapts a string-keyed RemoteCache to the CacheManager interface by forwarding each call. The
 * boolean results of put, remove and replace are dropped. Calls without an expiry use the
 * configured timeout. Empty or null key lists given to getKeys return an empty map without
 * reaching the remote cache. The remote cache must be injected through setRemoteCache before use.
 */
package com.jalrodex.framework.cache.manager.impl;

import com.jalrodex.framework.cache.RemoteCache;
import com.jalrodex.framework.cache.manager.CacheManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class RemoteCacheManagerImpl implements CacheManager {
    private RemoteCache<String, Object> remoteCache;
    /**
     * Passed as msExpires by the two-argument put and replace; 3600000 milliseconds is one hour.
     */
    private long timeout = 3600000;

    /**
     * @param remoteCache the remoteCache to set
     */
    public void setRemoteCache(RemoteCache<String, Object> remoteCache) {
        this.remoteCache = remoteCache;
    }

    /**
     * @param timeout the timeout to set
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public void put(String key, Object result, long msExpires) {
        // Whether the remote write succeeded is not reported to the caller.
        remoteCache.put(key, result, msExpires);
    }

    @Override
    public Object get(String key) {
        return remoteCache.get(key);
    }

    @Override
    public Map<String, Object> getKeys(List<String> list) {
        // A null or empty list short-circuits to an immutable empty map.
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyMap();
        }
        return remoteCache.getKeys(list);
    }

    @Override
    public Map<String, Object> getKeys(String... list) {
        // Both a null array and a varargs call with no arguments short-circuit here.
        if (list == null || list.length == 0) {
            return Collections.emptyMap();
        }
        return remoteCache.getKeys(list);
    }

    @Override
    public void remove(String key) {
        remoteCache.remove(key);
    }

    @Override
    public void replace(String key, Object result, long msExpires) {
        remoteCache.replace(key, result, msExpires);
    }

    @Override
    public void put(String key, Object result) {
        // Delegates with the default timeout, so put(k, v) behaves exactly like put(k, v,
        // timeout).
        put(key, result, timeout);
    }

    @Override
    public void replace(String key, Object result) {
        replace(key, result, timeout);
    }

}
