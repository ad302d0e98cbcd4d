/*
 * Declares string, hash, set, sorted-set and list commands against a sharded Redis pool, plus get
 * and set access to that pool. Methods with an int timeout take it in seconds, and the
 * implementation shown treats zero or negative as setting no expiry. Writes return booleans or
 * counts derived from Redis replies, while reads give null or empty results for missing keys.
 */
package com.jalrodex.framework.cache.manager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.ShardedJedisPool;

public interface RedisCacheManager {

	public ShardedJedisPool getJedisPool();

	public void setJedisPool(ShardedJedisPool jedisPool);

	/**
	 * Returns 1 when the key was absent and is now set, and 0 when it already existed and was left
	 * as is.
	 */
	public long setnx(String key, String value);

	public boolean exists(String key);

	public void expire(String key, int timeout);

	public boolean set(String key, int timeout, String value);

	public String get(String key);

	public String getSet(String key, int timeout, String value);

	public long incrBy(String key, int timeout, long interval);

	public long decrBy(String key, int timeout, long interval);

	public boolean delete(String key);

	public boolean hset(String key, int timeout, String field, String value);

	public String hget(String key, String field);

	public Map<String, String> hgetAll(String key);

	public boolean hdelete(String key, String field);

	public void hmset(String key, int timeout, Map<String, String> map);

	public Map<String, String> hmget(String key, String... fields);
	
	/**
	 * Returns one map per key, in the iteration order of the given set.
	 */
	public List<Map<String, String>> hmGetByMultiKeys(Set<String> keys,String... fields);

	public boolean sismember(String key, String member);

	public boolean sadd(String key, int timeout, String member);

	public boolean sadd(String key, int timeout, String... members);

	public Set<String> smembers(String key);

	public boolean srem(String key, String member);

	public boolean srem(String key, String... members);

	public boolean zadd(String key, int timeout, double score, String member);

	public Set<String> zrangeByScore(String key, double min, double max);

	public Set<String> zrange(String key, long start, long end);

	/**
	 * Takes min before max, like zrangeByScore, even though the results run from max down to min.
	 */
	public Set<String> zrevrangeByScore(String key, double min, double max);

	public Set<String> zrevrange(String key, long start, long end);

	public Double zscore(String key, String member);

	public boolean zrem(String key, String member);

	public boolean lPush(String key, String member);

	public String rPop(String key);
	
}
