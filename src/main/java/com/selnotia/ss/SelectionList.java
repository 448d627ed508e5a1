package com.selnotia.ss;

import com.selnotia.spreadsheet.CellRange3;

import java.util.ArrayList;

/**
 * Selected ranges of a sheet view; current is the item with the active cell. Whole rows, whole
 * columns or the whole sheet can be selected instead of the ranges.
 */
public class SelectionList {

	/**
	 * Mode of a selection of ranges; the whole-row, whole-column and whole-sheet modes follow.
	 */
	public static final int RANGES = 0;

	public static final int ROWS = 1;

	public static final int COLUMNS = 2;

	public static final int SHEET = 3;

	public SelectionItem current;

	private final ArrayList<SelectionItem> items = new ArrayList<SelectionItem>();

	private int activeIndex = -1;

	private int mode = RANGES;

	public int size() {
		return items.size();
	}

	public SelectionItem get(int index) {
		return items.get(index);
	}

	public int getActiveIndex() {
		return activeIndex;
	}

	public int getMode() {
		return mode;
	}

	public void clear() {
		items.clear();
		current = null;
		activeIndex = -1;
		mode = RANGES;
	}

	/**
	 * Adds the range as a new item, which becomes current.
	 */
	public void add(CellRange3 range) {
		SelectionItem item = new SelectionItem(range);
		items.add(item);
		activeIndex = items.size() - 1;
		current = item;
	}

	/**
	 * Removes the single-cell item at the cell when there is one, or else adds it.
	 */
	public void toggleCell(int row, int col) {
		for (int i = items.size(); i-- > 0;) {
			SelectionItem item = items.get(i);
			if (item.isCell(row, col)) {
				items.remove(i);
				activeIndex = items.size() - 1;
				current = activeIndex >= 0 ? items.get(activeIndex) : null;
				return;
			}
		}
		CellRange3 range = new CellRange3();
		range.set(row, col, row, col);
		add(range);
	}

	/**
	 * Puts the active cell into the item at the index, which becomes current.
	 */
	public void setActiveCell(int row, int col, int index) {
		if (index < 0 || index >= items.size())
			return;
		activeIndex = index;
		current = items.get(index);
		current.setCell(row, col);
	}

	public void selectEntireRows(boolean select) {
		mode = select ? ROWS : RANGES;
	}

	public void selectEntireColumns(boolean select) {
		mode = select ? COLUMNS : RANGES;
	}

	public void selectEntireSheet(boolean select) {
		mode = select ? SHEET : RANGES;
	}
}
