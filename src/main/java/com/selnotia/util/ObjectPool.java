package com.selnotia.util;

/**
 * A pool of shared entries, found by the two keys after their kind: the row and column of the
 * entry.
 */
public class ObjectPool extends CellRefList {

	public ObjectPool(int size) {
		super(size);
	}

	/**
	 * The newest entry with these keys, or null.
	 */
	public CellRef find(int key, int subKey) {
		return findByRowCol(key, subKey);
	}

	public CellRef take(int key, int subKey) {
		return findByRowCol(key, subKey);
	}

	public void put(CellRef entry) {
		add(entry);
	}
}
