/*
 * Tests RemoteCacheManagerImpl against a stub RemoteCache that records each put or replace call
 * and the expiry it received. put and replace without an explicit expiry are expected to pass
 * 3600000 ms until setTimeout changes it, while an explicit expiry is passed through unchanged.
 * getKeys with an empty or null key list must return an empty map without reaching the stub.
 */
package com.jalrodex.framework.cache.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.jalrodex.framework.cache.RemoteCache;

public class RemoteCacheManagerImplTest {
	/** Records each call's expiry; getKeys records a call and answers nothing. */
	private final List<Long> expiries = new ArrayList<Long>();
	private final List<String> calls = new ArrayList<String>();
	private final RemoteCacheManagerImpl cache = new RemoteCacheManagerImpl();

	{
		// An instance initializer runs after the field initializers above, so the lists it records
		// into already exist, and each test gets its own stub.
		cache.setRemoteCache(new RemoteCache<String, Object>() {
			public Object get(String key) { return null; }
			public boolean remove(String key) { return true; }
			public boolean put(String key, Object result, long msExpires) {
				calls.add("put");
				// List.add returns true, so the stub's put always reports success.
				return expiries.add(msExpires);
			}
			public boolean replace(String key, Object result, long msExpires) {
				calls.add("replace");
				return expiries.add(msExpires);
			}
			public Map<String, Object> getKeys(List<String> keys) { calls.add("getKeys"); return null; }
			public Map<String, Object> getKeys(String... keys) { calls.add("getKeys"); return null; }
		});
	}

	@Test
	public void putAndReplaceUseTheDefaultExpiry() {
		cache.put("k", "v");
		cache.replace("k", "v");
		cache.setTimeout(5000);
		cache.put("k", "v");
		cache.replace("k", "v");
		cache.put("k", "v", 10);
		assertEquals("[put, replace, put, replace, put]", calls.toString());
		// The last call's explicit 10 overrides the 5000 timeout.
		assertEquals("[3600000, 3600000, 5000, 5000, 10]", expiries.toString());
	}

	@Test
	public void getKeysOfNoKeysSkipsTheRemoteCache() {
		assertTrue(cache.getKeys(new ArrayList<String>()).isEmpty());
		// The casts pick which getKeys overload receives the null.
		assertTrue(cache.getKeys((List<String>) null).isEmpty());
		assertTrue(cache.getKeys().isEmpty());
		assertTrue(cache.getKeys((String[]) null).isEmpty());
		// Any call that reached the stub would have added "getKeys" here, so an empty list shows
		// that no call did.
		assertTrue(calls.isEmpty());
	}
}
