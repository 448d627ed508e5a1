package com.selnotia.pool;

/**
 * A pair of numbers that a sheet lists: the first and the last of a range.
 */
public class RangeEntry {
	public final short first;
	public final short last;

	public RangeEntry(short first, short last) {
		this.first = first;
		this.last = last;
	}
}
