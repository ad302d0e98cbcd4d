/*
 * Declares a string-keyed object cache with single and batch lookup and removal. Put and replace
 * come in two forms, one with an explicit msExpires and one without.
 */
package com.jalrodex.framework.cache.manager;

import java.util.List;
import java.util.Map;

public interface CacheManager {
	public Object get(String key);
	public Map<String, Object> getKeys(List<String> list);
	public Map<String, Object> getKeys(String... list);
	public void remove(String key);
	public void put(String key, Object result, long msExpires);
	public void replace(String key, Object result, long msExpires);
	public void put(String key, Object result);
	public void replace(String key, Object result);
}
