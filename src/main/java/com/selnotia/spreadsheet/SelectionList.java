package com.selnotia.spreadsheet;

/**
 * Selected ranges of a sheet and the active cell.
 */
public class SelectionList {

	private final Bounds.RangeList ranges = new Bounds.RangeList();

	private int activeRow;

	private int activeCol;

	public int size() {
		return ranges.size();
	}

	public CellRange2 get(int index) {
		return (CellRange2) ranges.get(index);
	}

	public Bounds.RangeList getRanges() {
		return ranges;
	}

	public int getActiveRow() {
		return activeRow;
	}

	public int getActiveCol() {
		return activeCol;
	}

	/**
	 * Selects the single cell, which becomes the active cell.
	 */
	public void select(int row, int col) {
		setArea(row, col, row, col, row, col, row, col);
	}

	/**
	 * Selects one range with the active cell in it. The anchor is the cell the range was
	 * extended from; the range itself keeps the order of its bounds.
	 */
	public void setArea(int firstRow, int firstCol, int lastRow, int lastCol, int activeRow, int activeCol, int anchorRow, int anchorCol) {
		ranges.clear();
		ranges.add(new CellRange2(Math.min(firstRow, lastRow), Math.min(firstCol, lastCol), Math.max(firstRow, lastRow), Math.max(firstCol, lastCol), null));
		this.activeRow = activeRow;
		this.activeCol = activeCol;
	}
}
