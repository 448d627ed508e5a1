package com.selnotia.spreadsheet;

import com.selnotia.Sheet;

/**
 * An area of cells together with the sheet it lies on; the sheet is null for an area given
 * without one.
 */
public class RangeRef extends CellArea
{
	private final SheetImpl sheet;

	/**
	 * The area of the one cell at row and col, on no sheet.
	 */
	public RangeRef(int row, int col)
	{
		this(row, col, row, col, null);
	}

	public RangeRef(int row1, int col1, int row2, int col2, SheetImpl sheet)
	{
		super(row1, col1, row2, col2);
		this.sheet = sheet;
	}

	public Sheet getSheet()
	{
		return sheet;
	}

	public int getRow1()
	{
		return firstRow;
	}

	public int getCol1()
	{
		return firstCol;
	}

	public int getRow2()
	{
		return lastRow;
	}

	public int getCol2()
	{
		return lastCol;
	}
}
