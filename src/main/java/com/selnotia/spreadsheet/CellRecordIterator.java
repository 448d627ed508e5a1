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

	/**
	 * Walks all the cells of the sheet.
	 */
	public CellRecordIterator(SheetImpl sheet) {
		this(sheet, 0, 0, 1048575, 16383);
	}

	public CellRecordIterator(SheetImpl sheet, CellRange2 range) {
		this(sheet, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
	}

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
		int last = Math.min(lastRow, sheet.getLastRowIndex());
		while (row <= last) {
			CellRow cells = sheet.getRow(row);
			int end = cells == null ? -1 : Math.min(lastCol, cells.getLastIndex());
			while (++col <= end) {
				CellRecord cell = cells.getCell(col);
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
