package com.selnotia.spreadsheet;

import com.selnotia.Sheet;

/**
 * A block of cells on a sheet that a table, a named range or a style is taken from.
 */
public class StyleSource extends RangeRef
{
	/**
	 * The one cell at row and col, on no sheet.
	 */
	public StyleSource(int row, int col)
	{
		super(row, col);
	}

	public StyleSource(int row, int col, Sheet sheet)
	{
		this(row, col, row, col, sheet);
	}

	public StyleSource(int row1, int col1, int row2, int col2, Sheet sheet)
	{
		super(row1, col1, row2, col2, (SheetImpl) sheet);
	}

	public StyleSource(CellRange2 range, Sheet sheet)
	{
		this(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), sheet);
	}

	public int getRow()
	{
		return getRow1();
	}

	public int getCol()
	{
		return getCol1();
	}
}
