package com.selnotia.util;

/**
 * A value that a cache owner keeps and finds again by its kind and keys.
 */
public abstract class CachedValue extends CacheEntry {

	protected CachedValue() {
	}

	protected CachedValue(int kind, int key, int subKey) {
		super(kind, key, subKey);
	}
}
