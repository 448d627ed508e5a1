package com.selnotia.util;

/**
 * Object that a cache owner keeps and finds again by its kind and two keys, such as the
 * collation tables of a code page. An entry is immutable once built, so copies share it.
 */
public class CacheEntry extends AbstractValue {
	private int kind;
	private int key;
	private int subKey;
	private SharedConst owner;

	protected CacheEntry() {
	}

	protected CacheEntry(int kind, int key, int subKey) {
		this.kind = kind;
		this.key = key;
		this.subKey = subKey;
	}

	public final int getKind() {
		return kind;
	}

	public final int getKey() {
		return key;
	}

	public final int getSubKey() {
		return subKey;
	}

	/**
	 * Sets the kind and keys that the entry is found by, for an entry built before its keys are
	 * known.
	 */
	protected final void setKeys(int kind, int key, int subKey) {
		this.kind = kind;
		this.key = key;
		this.subKey = subKey;
	}

	private static int lastKind;

	/**
	 * A new kind number, distinct from every other one handed out; a class of entries takes one
	 * for all of its entries.
	 */
	protected static synchronized int nextHash() {
		return ++lastKind;
	}

	public final boolean matches(int key, int subKey) {
		return this.key == key && this.subKey == subKey;
	}

	/**
	 * The object that owns this entry and disposes it, or null when the entry is not owned.
	 */
	public final SharedConst owner() {
		return owner;
	}

	public final void setOwner(SharedConst owner) {
		this.owner = owner;
	}

	public boolean isShareable(CopyInfo copyInfo) {
		return true;
	}

	/**
	 * The entry that a copy uses: the entry itself, since it does not change.
	 */
	public Const shareCopy(CopyInfo copyInfo) {
		return this;
	}

	/**
	 * The entry that a copy owned by newOwner uses: the entry itself.
	 */
	public Const sharedCopyFor(SharedConst newOwner, CopyInfo copyInfo) {
		return this;
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return this;
	}

	/**
	 * Gives target the kind, keys and owner of this entry.
	 */
	public void copyTo(CacheEntry target, CopyInfo copyInfo) {
		target.copy(this, copyInfo);
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		CacheEntry entry = (CacheEntry) source;
		if (entry != this) {
			kind = entry.kind;
			key = entry.key;
			subKey = entry.subKey;
			owner = entry.owner;
		}
	}
}
