package com.selnotia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one object per key: get makes it with create on the first call for a key and hands out
 * the same object afterwards.
 */
public abstract class InternPool {
	private final Map<PoolKey, Object> objects = new HashMap<PoolKey, Object>();

	public synchronized Object get(PoolKey key) {
		Object object = objects.get(key);
		if (object == null) {
			object = create(key);
			objects.put(key, object);
		}
		return object;
	}

	protected abstract Object create(PoolKey key);
}
