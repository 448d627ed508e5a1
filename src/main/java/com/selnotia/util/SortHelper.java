package com.selnotia.util;

/**
 * A compare context that a sorter keeps for its sorts.
 */
public class SortHelper extends CompareContext {
	public SortHelper() {
	}
}
