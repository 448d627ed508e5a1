package com.selnotia.util;

/**
 * Keeps the pooled entries of one environment, found by their kind and two keys.
 */
public interface PoolOwner {

	/**
	 * The entry of the given kind and keys, or null.
	 */
	CellRef find(int kind, int key, int subKey);

	/**
	 * Pools entry, so that find finds it.
	 */
	void register(CellRef entry);

	/**
	 * The locale id that string pools are obtained for when none is given.
	 */
	int getSizeHint();
}
