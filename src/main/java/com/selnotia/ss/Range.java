package com.selnotia.ss;

/**
 * A rectangular block of cells, given by its first and last row and column.
 */
public class Range
{
	private final int firstRow;
	private final int firstCol;
	private final int lastRow;
	private final int lastCol;

	public Range(int firstRow, int firstCol, int lastRow, int lastCol)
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

	public int getLastCol()
	{
		return lastCol;
	}
}
