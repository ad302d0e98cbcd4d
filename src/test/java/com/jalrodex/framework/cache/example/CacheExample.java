/*
 * Drives the RedisCacheManagerImpl string, counter, hash, set, sorted-set and list commands
 * against one Redis shard and prints each result. It then wraps that same manager in a RemoteCache
 * adapter and runs RemoteCacheManagerImpl through it. Every key shares one prefix, so the finally
 * block can delete each of them before it closes the pool.
 */
package com.jalrodex.framework.cache.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import com.jalrodex.framework.cache.RemoteCache;
import com.jalrodex.framework.cache.manager.RedisCacheManager;
import com.jalrodex.framework.cache.manager.impl.RedisCacheManagerImpl;
import com.jalrodex.framework.cache.manager.impl.RemoteCacheManagerImpl;

import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

/** Uses both cache managers against Redis at -Dredis.host / -Dredis.port (default localhost:6379). */
public class CacheExample {

	/** The caller's part: a RemoteCache over the RedisCacheManager, values kept as strings. */
	static class RedisRemoteCache implements RemoteCache<String, Object> {
		private final RedisCacheManager redis;

		RedisRemoteCache(RedisCacheManager redis) {
			this.redis = redis;
		}

		public Object get(String key) {
			return redis.get(key);
		}

		public boolean remove(String key) {
			return redis.delete(key);
		}

		/**
		 * Milliseconds are converted to whole seconds by integer division, so 1500 ms becomes 1 s
		 * and anything under 1000 ms becomes 0. The value is stored as its String.valueOf form, so
		 * putting 42 reads back as "42".
		 */
		public boolean put(String key, Object result, long msExpires) {
			return redis.set(key, (int) (msExpires / 1000), String.valueOf(result));
		}

		public boolean replace(String key, Object result, long msExpires) {
			// The key is written only if it already exists; when it is absent this returns false
			// and stores nothing.
			return redis.exists(key) && put(key, result, msExpires);
		}

		public Map<String, Object> getKeys(List<String> keys) {
			// A LinkedHashMap keeps the keys in the order they were requested, and every requested
			// key gets an entry, even if its value is absent.
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			for (String key : keys) {
				result.put(key, get(key));
			}
			return result;
		}

		public Map<String, Object> getKeys(String... keys) {
			return getKeys(Arrays.asList(keys));
		}
	}

	public static void main(String[] args) {
		// Uses the default pool settings with a single shard whose host and port come from system
		// properties.
		ShardedJedisPool pool = new ShardedJedisPool(new GenericObjectPoolConfig<ShardedJedis>(),
				Collections.singletonList(new JedisShardInfo(System.getProperty("redis.host", "localhost"),
						Integer.getInteger("redis.port", 6379))));
		RedisCacheManagerImpl redis = new RedisCacheManagerImpl();
		redis.setJedisPool(pool);
		// Each key below is this prefix plus a suffix, and the cleanup list in finally must name
		// every suffix used here.
		String p = "jalrodex-cache-example:";
		try {
			redis.set(p + "greeting", 60, "hello");
			System.out.println("get greeting: " + redis.get(p + "greeting"));
			System.out.println("incrBy counter 5: " + redis.incrBy(p + "counter", 60, 5));
			System.out.println("decrBy counter 2: " + redis.decrBy(p + "counter", 60, 2));
			Map<String, String> user = new HashMap<String, String>();
			user.put("name", "ann");
			user.put("city", "oslo");
			redis.hmset(p + "user", 60, user);
			System.out.println("hgetAll user: " + redis.hgetAll(p + "user"));
			redis.sadd(p + "tags", 60, "red", "blue");
			System.out.println("smembers tags: " + redis.smembers(p + "tags"));
			redis.zadd(p + "scores", 60, 2, "b");
			redis.zadd(p + "scores", 60, 3, "c");
			redis.zadd(p + "scores", 60, 4, "a");
			// The scores are b=2, c=3 and a=4, so the range 1.5..3 matches b and c, and the
			// reverse order prints c before b.
			System.out.println("zrevrangeByScore scores 1.5..3: " + redis.zrevrangeByScore(p + "scores", 1.5, 3));
			redis.lPush(p + "queue", "first");
			redis.lPush(p + "queue", "second");
			// lPush adds at the head and rPop takes from the tail, so "first" comes out before
			// "second".
			System.out.println("rPop queue: " + redis.rPop(p + "queue") + ", " + redis.rPop(p + "queue"));

			RemoteCacheManagerImpl remote = new RemoteCacheManagerImpl();
			remote.setRemoteCache(new RedisRemoteCache(redis));
			// No expiry is given here, so the manager's default timeout applies; the adapter turns
			// it into seconds.
			remote.put(p + "remote", 42);
			System.out.println("remote get: " + remote.get(p + "remote"));
			// The key exists by now, so the adapter's existence check passes and "43" overwrites
			// 42.
			remote.replace(p + "remote", "43");
			System.out.println("remote getKeys: " + remote.getKeys(p + "remote", p + "missing"));
			remote.remove(p + "remote");
			System.out.println("remote get after remove: " + remote.get(p + "remote"));
		} finally {
			for (String key : Arrays.asList("greeting", "counter", "user", "tags", "scores", "queue", "remote")) {
				redis.delete(p + key);
			}
			// The pool is closed last because the deletes above still borrow connections from it.
			pool.close();
		}
	}
}
