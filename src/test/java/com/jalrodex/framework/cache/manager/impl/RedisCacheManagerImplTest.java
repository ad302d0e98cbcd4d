/*
 * Integration tests for RedisCacheManagerImpl against a live Redis server, through a single-shard
 * pool that is opened once for the whole class. Each test gets its keys from key(), which records
 * them and clears any leftovers, and @After deletes them, so runs don't disturb one another.
 * Expiry is checked by reading TTL straight from the pool: an expiry of 0 is expected to leave the
 * key with no TTL (-1), and a positive expiry to leave a positive TTL. The last test points the
 * manager at a port with no server and expects a RuntimeException.
 */
package com.jalrodex.framework.cache.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

/** Runs against a real Redis server: -Dredis.host and -Dredis.port, default localhost:6379. */
public class RedisCacheManagerImplTest {
	private static final String HOST = System.getProperty("redis.host", "localhost");
	private static ShardedJedisPool pool;
	private final RedisCacheManagerImpl cache = new RedisCacheManagerImpl();
	private final List<String> keys = new ArrayList<String>();

	static ShardedJedisPool pool(int port) {
		return new ShardedJedisPool(new GenericObjectPoolConfig<ShardedJedis>(),
				Collections.singletonList(new JedisShardInfo(HOST, port)));
	}

	@BeforeClass
	public static void openPool() {
		pool = pool(Integer.getInteger("redis.port", 6379));
	}

	@AfterClass
	public static void closePool() {
		pool.close();
	}

	@Before
	public void usePool() {
		cache.setJedisPool(pool);
	}

	@After
	public void deleteKeys() {
		for (String key : keys) {
			cache.delete(key);
		}
	}

	private String key(String name) {
		String key = "jalrodex-cache-test:" + name;
		keys.add(key);
		cache.delete(key);
		return key;
	}

	/**
	 * Bypasses the manager and reads TTL directly. Closing in finally returns the connection to
	 * the pool; Redis reports -1 for a key that has no expiry.
	 */
	private long ttl(String key) {
		ShardedJedis jedis = pool.getResource();
		try {
			return jedis.ttl(key);
		} finally {
			jedis.close();
		}
	}

	@Test
	public void stringsAndKeys() {
		String a = key("a"), b = key("b");
		assertTrue(cache.set(a, 0, "1"));
		assertEquals("1", cache.get(a));
		assertEquals(-1, ttl(a));
		// getSet returns the old value "1", stores "2" and applies the 100-second expiry.
		assertEquals("1", cache.getSet(a, 100, "2"));
		assertEquals("2", cache.get(a));
		assertTrue(ttl(a) > 0);
		assertTrue(cache.set(b, 100, "x"));
		assertTrue(ttl(b) > 0);
		// setnx returns 0 because b already exists; once b is deleted it returns 1, and the key it
		// creates has no TTL.
		assertEquals(0, cache.setnx(b, "y"));
		cache.delete(b);
		assertFalse(cache.exists(b));
		assertEquals(1, cache.setnx(b, "y"));
		assertTrue(cache.exists(b));
		assertEquals(-1, ttl(b));
		cache.expire(b, 100);
		assertTrue(ttl(b) > 0);
	}

	@Test
	public void counters() {
		String c = key("counter");
		// incrBy on a missing key counts from 0, giving 5; decrBy then gives 5-2=3 and applies its
		// expiry.
		assertEquals(5, cache.incrBy(c, 0, 5));
		assertEquals(-1, ttl(c));
		assertEquals(3, cache.decrBy(c, 100, 2));
		assertTrue(ttl(c) > 0);
	}

	@Test
	public void hashes() {
		String h = key("hash"), other = key("hash2");
		assertTrue(cache.hset(h, 100, "f1", "v1"));
		assertTrue(ttl(h) > 0);
		assertEquals("v1", cache.hget(h, "f1"));
		Map<String, String> more = new HashMap<String, String>();
		more.put("f2", "v2");
		more.put("f3", "v3");
		cache.hmset(h, 0, more);
		// Three fields: f1 from hset plus f2 and f3 from hmset.
		assertEquals(3, cache.hgetAll(h).size());
		Map<String, String> got = cache.hmget(h, "f1", "f3", "none");
		assertEquals("v1", got.get("f1"));
		assertEquals("v3", got.get("f3"));
		// hmget keeps a requested field that is missing as a key mapped to null, and asking for no
		// fields gives an empty map.
		assertTrue(got.containsKey("none") && got.get("none") == null);
		assertTrue(cache.hmget(h).isEmpty());
		assertTrue(cache.hdelete(h, "f1"));
		assertNull(cache.hget(h, "f1"));
		cache.hset(other, 0, "f2", "w2");
		// LinkedHashSet fixes the iteration order, so the result list follows it: index 0 is h and
		// index 1 is other.
		List<Map<String, String>> both = cache.hmGetByMultiKeys(new LinkedHashSet<String>(Arrays.asList(h, other)), "f2");
		assertEquals("v2", both.get(0).get("f2"));
		assertEquals("w2", both.get(1).get("f2"));
	}

	@Test
	public void sets() {
		String s = key("set");
		assertTrue(cache.sadd(s, 0, "a"));
		assertFalse(cache.sadd(s, 0, "a"));
		assertTrue(cache.sadd(s, 100, "b", "c"));
		// sadd returns false when every given member is already present.
		assertFalse(cache.sadd(s, 0, "b", "c"));
		// The TTL set by the 100-second call survives the later call with 0.
		assertTrue(ttl(s) > 0);
		assertTrue(cache.sismember(s, "b"));
		assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c")), cache.smembers(s));
		assertTrue(cache.srem(s, "a"));
		assertFalse(cache.srem(s, "a"));
		assertTrue(cache.srem(s, "b", "c"));
		assertFalse(cache.srem(s, "b", "c"));
		assertFalse(cache.sismember(s, "b"));
	}

	@Test
	public void sortedSets() {
		String z = key("zset");
		assertTrue(cache.zadd(z, 0, 2, "b"));
		assertTrue(cache.zadd(z, 0, 3, "c"));
		assertTrue(cache.zadd(z, 100, 4, "a"));
		assertFalse(cache.zadd(z, 0, 4, "a"));
		// zrange 0..-1 returns the whole set in ascending score order (b=2, c=3, a=4); zrevrange
		// 0..1 takes the top two; the score range 1.5..3 includes 3.
		assertEquals(Arrays.asList("b", "c", "a"), new ArrayList<String>(cache.zrange(z, 0, -1)));
		assertEquals(Arrays.asList("a", "c"), new ArrayList<String>(cache.zrevrange(z, 0, 1)));
		assertEquals(Arrays.asList("b", "c"), new ArrayList<String>(cache.zrangeByScore(z, 1.5, 3)));
		assertEquals(Arrays.asList("c", "b"), new ArrayList<String>(cache.zrevrangeByScore(z, 1.5, 3)));
		assertEquals(Double.valueOf(3), cache.zscore(z, "c"));
		assertTrue(cache.zrem(z, "c"));
		assertFalse(cache.zrem(z, "c"));
		assertNull(cache.zscore(z, "c"));
	}

	@Test
	public void listQueue() {
		String q = key("queue");
		assertTrue(cache.lPush(q, "x"));
		assertTrue(cache.lPush(q, "y"));
		assertEquals("x", cache.rPop(q));
		assertEquals("y", cache.rPop(q));
		// rPop on an empty or missing list returns null.
		assertNull(cache.rPop(q));
	}

	@Test(expected = RuntimeException.class)
	public void failureIsRethrown() {
		// Nothing is expected to listen on port 1, so get has to surface the connection failure as
		// a RuntimeException; the finally block still closes this extra pool.
		ShardedJedisPool down = pool(1);
		try {
			cache.setJedisPool(down);
			cache.get("jalrodex-cache-test:down");
		} finally {
			down.close();
		}
	}
}
