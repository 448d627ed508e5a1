package com.selnotia.spreadsheet;

/**
 * A cell position on a sheet: a row and a column, or the difference of two positions.
 */
public class CellPosition implements com.selnotia.util.RowColumnTarget, EditRef
{
	public int row;
	public int col;

	public CellPosition()
	{
	}

	public CellPosition(CellPosition position)
	{
		set(position);
	}

	public void set(CellPosition position)
	{
		this.row = position.row;
		this.col = position.col;
	}

	/**
	 * Makes this position the difference of this position and the other one.
	 */
	public void subtract(CellPosition position)
	{
		this.row -= position.row;
		this.col -= position.col;
	}

	public int getRow()
	{
		return row;
	}

	public int getCol()
	{
		return col;
	}

	public int getColumn()
	{
		return col;
	}

	public void setRow(int row)
	{
		this.row = row;
	}

	public void setColumn(int col)
	{
		this.col = col;
	}

	/**
	 * Takes a row read by a reference parser; a single cell has one row, whatever the index.
	 */
	public void setRow(int index, int row)
	{
		this.row = row;
	}

	public void setColumn(int index, int column)
	{
		this.col = column;
	}
}
