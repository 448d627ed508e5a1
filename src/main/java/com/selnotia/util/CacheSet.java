package com.selnotia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The drawing caches of a cache owner, by key; clear empties them all.
 */
public class CacheSet {
	private final Map<Object, Object> entries = new HashMap<Object, Object>();

	public synchronized Object get(Object key) {
		return entries.get(key);
	}

	public synchronized void put(Object key, Object value) {
		entries.put(key, value);
	}

	public synchronized void clear() {
		entries.clear();
	}
}
