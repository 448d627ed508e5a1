package com.selnotia.spreadsheet;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out, in order, the objects read from the object records of a sheet: for each an Entry
 * with its kind, its id, the cells it covers and the bytes of its data.
 */
public class ObjectReader {

	/**
	 * One object as read: kind and id from the object record, the covered cells from its anchor,
	 * and its data (the picture or embedded object), null when it has none.
	 */
	public static class Entry {
		public final int kind;
		public final int id;
		public final int firstRow;
		public final int firstCol;
		public final int lastRow;
		public final int lastCol;
		public String name;
		public byte[] data;

		public Entry(int kind, int id, int firstRow, int firstCol, int lastRow, int lastCol) {
			this.kind = kind;
			this.id = id;
			this.firstRow = firstRow;
			this.firstCol = firstCol;
			this.lastRow = lastRow;
			this.lastCol = lastCol;
		}
	}

	private final List<Entry> entries = new ArrayList<Entry>();

	private int next;

	public void add(Entry entry) {
		entries.add(entry);
	}

	public int size() {
		return entries.size();
	}

	public boolean hasNext() {
		return next < entries.size();
	}

	/**
	 * The next entry, null after the last.
	 */
	public Entry next() {
		return next < entries.size() ? entries.get(next++) : null;
	}

	/**
	 * Starts again with the first entry.
	 */
	public void rewind() {
		next = 0;
	}
}
