package com.selnotia.util;

/**
 * The engine context under the names the number format and value code uses: it pools the
 * per-locale tables (findEntry, store, register), holds the TRUE and FALSE texts and a scratch
 * value, and is entered and left around work that uses its shared buffers.
 */
public abstract class FormatEnv extends EngineContext {
	public final CellFormat trueText;
	public final CellFormat falseText;
	/**
	 * A value that conversions may overwrite; never kept across calls.
	 */
	public final CellValue scratch = new CellValue();

	protected FormatEnv() {
		this(0, 0);
	}

	protected FormatEnv(int localeValue, int version) {
		super(localeValue, version);
		this.trueText = new CellFormat(this, "TRUE");
		this.falseText = new CellFormat(this, "FALSE");
	}

	/**
	 * The pooled entry of the given kind and keys, or null.
	 */
	public CellRef findEntry(int kind, int key, int localeId) {
		return obtainRef(kind, key, localeId);
	}

	public CellRef find(int kind, int key, int localeId) {
		return findRef(kind, key, localeId);
	}

	public Object lookup(int kind, int key, int localeId) {
		return findRef(kind, key, localeId);
	}

	/**
	 * Pools entry, so that findEntry finds it by its kind and keys.
	 */
	public void store(CellRef entry) {
		recycleRef(entry);
	}

	public void register(CellRef entry) {
		recycleRef(entry);
	}

	/**
	 * The locale flags that tables are built for when no other flags are given.
	 */
	public int getDefaultFlags() {
		return getVersion();
	}

	/**
	 * Takes the context for the calling thread until leave.
	 */
	public void enter() {
		lock();
	}

	public void leave() {
		unlock();
	}
}
