package com.selnotia.ss;

/**
 * A cell position on a sheet, a row and a column; (-1, -1) stands for no position.
 */
public class CellPosition
{
	private int row;
	private int col;

	public CellPosition(int row, int col)
	{
		this.row = row;
		this.col = col;
	}

	public int getRow()
	{
		return row;
	}

	public void setRow(int row)
	{
		this.row = row;
	}

	public int getCol()
	{
		return col;
	}

	public void setCol(int col)
	{
		this.col = col;
	}
}
