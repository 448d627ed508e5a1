package com.selnotia.spreadsheet;

/**
 * The cells of one row of a sheet, by column; a column without a cell holds null.
 */
public class SheetRow
{
	public Cell[] cells = new Cell[0];

	/**
	 * The cell at the column, or null.
	 */
	public Cell getCell(int col)
	{
		return col >= 0 && col < cells.length ? cells[col] : null;
	}

	/**
	 * The number of columns up to the last one that can hold a cell.
	 */
	public int getCellCount()
	{
		return cells.length;
	}
}
