/*
 * Wraps a sharded Redis connection pool behind string, hash, set, sorted-set and list commands.
 * Each command method borrows one connection from the pool, runs the command and hands the
 * connection back in a finally block, so an error does not keep it checked out. Command failures
 * are logged and rethrown as an unchecked RuntimeException that wraps the cause. A timeout in
 * seconds that is zero or negative means no expiry. A positive timeout is applied after the write
 * through expire, which borrows its own connection. The pool must be injected through setJedisPool
 * before any command runs.
 */
package com.jalrodex.framework.cache.manager.impl;

import com.jalrodex.framework.cache.manager.RedisCacheManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

public class RedisCacheManagerImpl implements RedisCacheManager {
	private static final Logger logger = Logger.getLogger(RedisCacheManagerImpl.class);
	/**
	 * Shared by every command; if it is still null, each command fails with a RuntimeException
	 * wrapping the NullPointerException raised inside its try block.
	 */
	private ShardedJedisPool jedisPool;

	public ShardedJedisPool getJedisPool() {
		return jedisPool;
	}

	public void setJedisPool(ShardedJedisPool jedisPool) {
		this.jedisPool = jedisPool;
	}

	private ShardedJedis getJedis() {
		return jedisPool.getResource();
	}

	public boolean exists(String key) {
		// Starts as null so the finally block can tell whether getResource succeeded before
		// closing; every method below repeats this pattern.
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			return shardedJedis.exists(key);
		} catch (Exception e) {
			logger.error("exist key failed!", e);
			// Callers see a RuntimeException on a connection or command error rather than a false
			// result.
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				// Closing a pooled ShardedJedis returns it to the pool instead of dropping the
				// connection.
				shardedJedis.close();
			}
		}
	}

	public long setnx(String key, String value) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// No expiry is applied here, so a key claimed this way lives until it is deleted or
			// expire is called.
			return shardedJedis.setnx(key, value);
		} catch (Exception e) {
			logger.error("setnx key failed!", e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public void expire(String key, int seconds) {
		// Returns before touching the pool, so callers can pass their timeout through
		// unconditionally and a non-positive value leaves the key's lifetime untouched.
		if (seconds <= 0) {
			return;
		}
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			shardedJedis.expire(key, seconds);
		} catch (Exception e) {
			logger.error("expire key failed!", e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public boolean set(String key, int timeout, String value) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// A non-positive timeout writes with plain SET; a positive one uses SETEX, which
			// stores the value and its expiry in one command, e.g. timeout 60 keeps the key for 60
			// seconds.
			if (timeout <= 0) {
				shardedJedis.set(key, value);
			} else {
				shardedJedis.setex(key, timeout, value);
			}
			// Returns true on every completed write; errors throw instead of returning false.
			return true;
		} catch (Exception e) {
			logger.error("set failed by key:" + key + ",value:" + value + ",timeout:" + timeout, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public String get(String key) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			return shardedJedis.get(key);
		} catch (Exception e) {
			logger.error("get failed by key:" + key, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public String getSet(String key, int timeout, String value) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			String oldValue = null;
			if (timeout <= 0) {
				// GETSET returns the previous value, or null when the key did not exist.
				oldValue = shardedJedis.getSet(key, value);
			} else {
				oldValue = shardedJedis.getSet(key, value);
				// The expiry is set by a separate call after the swap, on a second pooled
				// connection, so the swap and the expiry are two commands rather than one.
				this.expire(key, timeout);
			}
			return oldValue;
		} catch (Exception e) {
			logger.error("getSet failed by key:" + key + ",value:" + value + ",timeout:" + timeout, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public long incrBy(String key, int timeout, long interval) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			if (timeout <= 0) {
				// INCRBY treats a missing key as 0, so on an absent key an interval of 5 returns
				// 5; a non-numeric stored value makes Redis reject the call, which surfaces as a
				// RuntimeException.
				return shardedJedis.incrBy(key, interval);
			} else {
				long nextValue = shardedJedis.incrBy(key, interval);
				// Reapplies the expiry after every increment, so a counter updated more often than
				// its timeout stays alive.
				this.expire(key, timeout);
				return nextValue;
			}
		} catch (Exception e) {
			logger.error("incrBy failed by key:" + key + ",interval:" + interval + ",timeout:" + timeout, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public long decrBy(String key, int timeout, long interval) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			if (timeout <= 0) {
				return shardedJedis.decrBy(key, interval);
			} else {
				// Same flow as incrBy: a missing key starts at 0, so an interval of 3 returns -3,
				// and a positive timeout is reapplied after each decrement.
				long nextValue = shardedJedis.decrBy(key, interval);
				this.expire(key, timeout);
				return nextValue;
			}
		} catch (Exception e) {
			logger.error("incrBy failed by key:" + key + ",interval:" + interval + ",timeout:" + timeout, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public boolean delete(String key) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// The count of removed keys is ignored, so true is returned whether or not the key
			// existed.
			shardedJedis.del(key);
			return true;
		} catch (Exception e) {
			logger.error("delete failed by key:" + key, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public boolean hset(String key, int timeout, String field, String value) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// The field is written first and the timeout then goes to expire; the expiry covers
			// the whole hash, not just this field.
			shardedJedis.hset(key, field, value);
			this.expire(key, timeout);
			return true;
		} catch (Exception e) {
			logger.error("hset failed by key:" + key + ",field:" + field + ",value:" + value, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public String hget(String key, String field) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// Null when either the hash or the field is absent.
			return shardedJedis.hget(key, field);
		} catch (Exception e) {
			logger.error("hget failed by key:" + key + ",field:" + field, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public Map<String, String> hgetAll(String key) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			return shardedJedis.hgetAll(key);
		} catch (Exception e) {
			logger.error("hgetAll failed by key:" + key, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public boolean hdelete(String key, String field) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// Whether the field existed is not reported; true only means the command completed.
			shardedJedis.hdel(key, field);
			return true;
		} catch (Exception e) {
			logger.error("hdelete redis failed by key:" + key + ",field:" + field, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public void hmset(String key, int timeout, Map<String, String> map) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// Stores every entry in one command, then applies the timeout to the whole hash
			// through expire.
			shardedJedis.hmset(key, map);
			this.expire(key, timeout);
		} catch (Exception e) {
			logger.error("hmset failed by key:" + key + ",map:" + map, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public Map<String, String> hmget(String key, String... fields) {
		// A null or empty field array returns an immutable empty map without borrowing a
		// connection.
		if (ArrayUtils.isEmpty(fields)) {
			return Collections.emptyMap();
		}
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			Map<String, String> result = new HashMap<String, String>();
			// Redis replies with one value per requested field, in request order, with null for
			// missing fields, which lets index i pair fields[i] with its value.
			List<String> list = shardedJedis.hmget(key, fields);
			for (int i = 0; i < list.size(); i++) {
				// Example: fields {"a","b"} with the reply ["1", null] give {a=1, b=null}; a field
				// requested twice ends up as one map entry.
				result.put(fields[i], list.get(i));
			}
			return result;
		} catch (Exception e) {
			logger.error("hmget failed by key:" + key + ",fields:" + fields, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}
	
	/**
	 * Same pairing as the public hmget, but it runs on a connection the caller already holds and
	 * never closes it, so the caller keeps ownership and must release it.
	 */
	private Map<String, String> hmget(final ShardedJedis shardedJedis,String key, String... fields){
		if (ArrayUtils.isEmpty(fields)) {
			return Collections.emptyMap();
		}
		List<String> list = shardedJedis.hmget(key, fields);
		Map<String, String> result = new HashMap<String, String>();
		for (int i = 0; i < list.size(); i++) {
			result.put(fields[i], list.get(i));
		}
		return result;
	}
	
	public List<Map<String, String>> hmGetByMultiKeys(final Set<String> keys,final String... fields) {
		ShardedJedis shardedJedis = null;
		try {
			// One connection serves every key, with one HMGET issued per key.
			shardedJedis = jedisPool.getResource();
			List<Map<String, String>> result = new ArrayList<Map<String, String>>();
			// The list follows the set's iteration order, so an empty key set gives an empty list
			// and empty fields give one empty map per key.
			for(String key:keys){
				result.add(hmget(shardedJedis,key,fields));
			}
			return result;
		} catch (Exception e) {
			logger.error("Cache获取失败："+e.getMessage());
			logger.error("hmGetByMultiKeys failed by keys:" + keys + ",fields:" + fields, e);
			// An error on any key aborts the batch: maps already collected are dropped and only
			// the exception reaches the caller.
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public boolean sismember(String key, String member) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// False for a missing key as well as for a member that is not in the set.
			return shardedJedis.sismember(key, member);
		} catch (Exception e) {
			logger.error("sismember failed by key:" + key + ",member:" + member, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public boolean sadd(String key, int timeout, String member) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// SADD reports how many members were newly added: 1 for a new member and 0 when it was
			// already there, so a repeat add returns false.
			long flag = shardedJedis.sadd(key, member);
			// The expiry is applied even when the member already existed, so a repeat add still
			// refreshes the set's lifetime.
			this.expire(key, timeout);
			if (flag == 1) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error("sadd failed by key:" + key + ",member:" + member, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public boolean sadd(String key, int timeout, String... members) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			long flag = shardedJedis.sadd(key, members);
			this.expire(key, timeout);
			// True when at least one member was new; e.g. adding {a,b} to a set that already holds
			// a gives a flag of 1 and returns true.
			if (flag > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error("sadd failed by key:" + key + ",members:" + members, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public Set<String> smembers(String key) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			return shardedJedis.smembers(key);
		} catch (Exception e) {
			logger.error("smembers failed by key:" + key, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public boolean srem(String key, String member) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// SREM counts the members it removed, so false means the member or the set was absent;
			// no expiry call is made on removal.
			long flag = shardedJedis.srem(key, member);
			if (flag == 1) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error("srem failed by key:" + key + ",member:" + member, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public boolean srem(String key, String... members) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			long flag = shardedJedis.srem(key, members);
			// True if any of the given members was removed.
			if (flag > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error("srem failed by key:" + key + ",members:" + members, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public boolean zadd(String key, int timeout, double score, String member) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// ZADD counts only newly inserted members, so re-adding an existing member updates its
			// score but returns false.
			long flag = shardedJedis.zadd(key, score, member);
			this.expire(key, timeout);
			if (flag == 1) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error("zadd failed by key:" + key + ",score:" + score + ",member:" + member, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public Set<String> zrangeByScore(String key, double min, double max) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// Both bounds are inclusive, and members come back in ascending score order.
			return shardedJedis.zrangeByScore(key, min, max);
		} catch (Exception e) {
			logger.error("zrangeByScore failed by key:" + key + ",min:" + min + ",max:" + max, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public Set<String> zrange(String key, long start, long end) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// Start and end are inclusive ranks, and negative values count back from the highest
			// rank, so 0 and -1 return every member.
			return shardedJedis.zrange(key, start, end);
		} catch (Exception e) {
			logger.error("zrange failed by key:" + key + ",start:" + start + ",end:" + end, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public Set<String> zrevrangeByScore(String key, double min, double max) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// Jedis takes the upper bound first for reverse score queries, so min and max are
			// swapped here to keep this method's min, max order; e.g. min 1 and max 5 return the
			// members scored 5 down to 1.
			return shardedJedis.zrevrangeByScore(key, max, min);
		} catch (Exception e) {
			logger.error("zrevrangeByScore failed by key:" + key + ",min:" + min + ",max:" + max, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public Set<String> zrevrange(String key, long start, long end) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// Ranks count from the highest score, so start 0 and end 0 return only the top member.
			return shardedJedis.zrevrange(key, start, end);
		} catch (Exception e) {
			logger.error("zrevrange failed by key:" + key + ",start:" + start + ",end:" + end, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public Double zscore(String key, String member) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// Returns null when the key or the member is absent.
			return shardedJedis.zscore(key, member);
		} catch (Exception e) {
			logger.error("zscore failed by key:" + key + ",member:" + member, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public boolean zrem(String key, String member) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// False when the member was not in the sorted set.
			long flag = shardedJedis.zrem(key, member);
			if (flag == 1) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error("zrem failed by key:" + key + ",member:" + member, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public boolean lPush(String key, String member) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// LPUSH returns the list length after the push, which is at least 1, so a completed
			// push returns true; no expiry is set.
			long flag = shardedJedis.lpush(key, member);
			if (flag > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error("lpush failed by key:" + key + ",member:" + member, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	public String rPop(String key) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = jedisPool.getResource();
			// Pops from the end opposite to lPush, so the two form a first-in first-out queue:
			// pushing a then b makes rPop yield a, then b, then null once the list is empty.
			return shardedJedis.rpop(key);
		} catch (Exception e) {
			logger.error("rpop failed by key:" + key, e);
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}
}
