package com.selnotia.spreadsheet;

/**
 * A rectangular area of cells on a sheet, given by its first and last row and column.
 */
public class CellArea
{
	protected int firstRow;
	protected int firstCol;
	protected int lastRow;
	protected int lastCol;

	public CellArea()
	{
	}

	public CellArea(int firstRow, int firstCol, int lastRow, int lastCol)
	{
		this.firstRow = firstRow;
		this.firstCol = firstCol;
		this.lastRow = lastRow;
		this.lastCol = lastCol;
	}

	public int getFirstRow()
	{
		return firstRow;
	}

	public int getFirstCol()
	{
		return firstCol;
	}

	public int getLastRow()
	{
		return lastRow;
	}

	public void setLastRow(int lastRow)
	{
		this.lastRow = lastRow;
	}

	public int getLastCol()
	{
		return lastCol;
	}

	public void setLastCol(int lastCol)
	{
		this.lastCol = lastCol;
	}
}
