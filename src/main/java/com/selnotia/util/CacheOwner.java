package com.selnotia.util;

/**
 * The workbook side that owns the shared caches of its objects (character tables, collation
 * tables, drawing caches) and guards access to them with a lock.
 */
public interface CacheOwner {

	/**
	 * The key (culture or code page) that the owner's cached tables are built for; 0 for the
	 * default.
	 */
	int getCacheKey();

	/**
	 * The culture of the owner: the same key as {@link #getCacheKey()}.
	 */
	default int getCulture() {
		return getCacheKey();
	}

	/**
	 * The cached entry of the given kind and keys, or null.
	 */
	CacheEntry getCache(int kind, int key, int subKey);

	/**
	 * The cached entry of the given kind and keys, or null.
	 */
	default CacheEntry lookup(int kind, int key, int subKey) {
		return getCache(kind, key, subKey);
	}

	/**
	 * Keeps entry so that {@link #getCache(int, int, int)} finds it again.
	 */
	void putCache(CacheEntry entry);

	default void register(CacheEntry entry) {
		putCache(entry);
	}

	/**
	 * The drawing caches of the owner, or null.
	 */
	CacheSet getCache();

	void lock();

	void unlock();

	/**
	 * Notes that the owner is in use now, so its caches are not released as idle.
	 */
	void markUsed();

	/**
	 * The owner that a copy made with copyInfo uses.
	 */
	Object resolve(CopyInfo copyInfo);

	AccessGuard getGuard();

	/**
	 * The one name reference of the given text.
	 */
	NameRef intern(String name);

	/**
	 * Gives back a name reference that intern handed out.
	 */
	void release(NameRef ref);

	/**
	 * The date system of the owner, for serial date numbers.
	 */
	int getDateMode();
}
