package com.selnotia.spreadsheet;

/**
 * Walks the cells that exist in a rectangle of a sheet, row by row and left to right within a
 * row. Missing cells are skipped; current holds the cell reached by first() or next().
 */
public class CellRecordIterator {
	private final SheetImpl sheet;
	private final int firstRow;
	private final int firstCol;
	private final int lastRow;
	private final int lastCol;
	private int row;
	private int col;

	public CellRecord current;

	public CellRecordIterator(SheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
		this.sheet = sheet;
		this.firstRow = firstRow;
		this.firstCol = firstCol;
		this.lastRow = lastRow;
		this.lastCol = lastCol;
	}

	/**
	 * Moves to the first cell of the rectangle; false when there is none.
	 */
	public boolean first() {
		row = firstRow;
		col = firstCol - 1;
		return next();
	}

	/**
	 * Moves to the next cell; false at the end, with current set to null.
	 */
	public boolean next() {
		while (row <= lastRow) {
			while (++col <= lastCol) {
				CellRecord cell = sheet.getCell(row, col);
				if (cell != null) {
					current = cell;
					return true;
				}
			}
			row++;
			col = firstCol - 1;
		}
		current = null;
		return false;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return col;
	}
}
