package com.selnotia.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Cache of objects that are looked up with an equal probe object, or, for CacheEntry objects,
 * with their two keys. A cache can also hand out one object per owner, made by create on the
 * owner's first get.
 */
public class ObjectCache {
	/**
	 * The owner or context whose objects are cached, or null.
	 */
	private final Object owner;
	private final Map entries;
	private Map perOwner;

	public ObjectCache() {
		this((Object) null, 16);
	}

	public ObjectCache(int capacity) {
		this((Object) null, capacity);
	}

	public ObjectCache(CacheOwner owner) {
		this(owner, 16);
	}

	public ObjectCache(EngineContext context) {
		this(context, 16);
	}

	private ObjectCache(Object owner, int capacity) {
		this.owner = owner;
		this.entries = new LinkedHashMap(capacity);
	}

	/**
	 * The cached object equal to key, or null.
	 */
	public synchronized Object get(Object key) {
		return entries.get(key);
	}

	/**
	 * The cached entry with the given keys, or null; format options are keyed by their two
	 * locale ids.
	 */
	public synchronized Object get(int key, int subKey) {
		for (Iterator it = entries.values().iterator(); it.hasNext();) {
			Object value = it.next();
			if (value instanceof CacheEntry && ((CacheEntry) value).matches(key, subKey))
				return value;
			if (value instanceof FormatOptions && ((FormatOptions) value).localeId == key
					&& ((FormatOptions) value).lcid == subKey)
				return value;
		}
		return null;
	}

	/**
	 * Adds value, which then serves as its own key; an equal object already cached is replaced.
	 * Format options, which are found by their locale ids only, are their own key by identity.
	 */
	public synchronized void put(Object value) {
		entries.put(value instanceof FormatOptions ? new IdentityKey(value) : value, value);
	}

	private static final class IdentityKey {
		private final Object value;

		IdentityKey(Object value) {
			this.value = value;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof IdentityKey && ((IdentityKey) other).value == value;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(value);
		}
	}

	public void add(Object value) {
		put(value);
	}

	public synchronized void clear() {
		entries.clear();
	}

	/**
	 * The object of the given owner, made by create on the first call for that owner.
	 */
	public synchronized Object get(CacheOwner owner) {
		if (perOwner == null)
			perOwner = new WeakHashMap();
		Object result = perOwner.get(owner);
		if (result == null) {
			result = create(owner);
			if (result != null)
				perOwner.put(owner, result);
		}
		return result;
	}

	protected Object create(CacheOwner owner) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The working copy of the object the cache was loaded from; null before load, or when that
	 * object cannot be copied.
	 */
	private Mutable working;

	/**
	 * Makes the cache mirror the object: a working copy of its state is taken, which callers
	 * read and change through getWorking, and which save writes back.
	 */
	public synchronized void load(Object source) {
		working = null;
		if (source instanceof MutableBase) {
			MutableBase base = (MutableBase) source;
			Mutable copy = base.newInstance(null);
			copy.copy(base, null);
			working = copy;
		}
	}

	public synchronized Object getWorking() {
		return working;
	}

	/**
	 * Writes the working copy back into the object; nothing happens before load.
	 */
	public synchronized void save(Object target) {
		if (working != null && target instanceof MutableBase) {
			((MutableBase) target).copy((Const) working, null);
		}
	}
}
