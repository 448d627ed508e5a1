/*
 * Keeps references in an array filled from index zero up to count. Both finders scan from the end,
 * so the most recently added match wins. Duplicates are kept.
 */
package com.selnotia.util;

/** A growable list of cell references, searched from the most recently
 * added entry backwards.
 */

public class CellRefList {


	private CellRef[] items;
	private int count = 0;

	public CellRefList(int size) {
		this.items = new CellRef[size];
	}

	public CellRef findExact(int sheet, int row, int col) {
		for (int i = count; i-- > 0;) {
			CellRef item = items[i];
			if ((item.sheet == sheet) && (item.row == row)
					&& (item.col == col)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Ignores the sheet, so a match may come from any sheet.
	 */
	public CellRef findByRowCol(int row, int col) {
		for (int i = count; i-- > 0;) {
			CellRef item = items[i];
			if (item.row == row && item.col == col) {
				return item;
			}
		}
		return null;
	}

	public void add(CellRef cellRef) {
		if (count == items.length) {
			// A full array grows by 16 slots, so a list built with size 0 still works.
			CellRef[] newItems = new CellRef[count + 16];
			for (int i = count; i-- > 0;)
				newItems[i] = items[i];
			this.items = newItems;
		}
		items[count++] = cellRef;
	}
}
