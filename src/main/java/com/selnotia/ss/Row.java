package com.selnotia.ss;

/**
 * The cells of one row of a sheet, by column. The array holds getCellCount() columns, and a
 * column without a cell holds null.
 */
public class Row
{
	public Cell[] cells = new Cell[0];

	private int cellCount;

	/**
	 * Puts the cell at the column; the row grows to hold it.
	 */
	public void setCell(int col, Cell cell)
	{
		if (col >= cells.length)
		{
			Cell[] grown = new Cell[Math.max(col + 1, cells.length * 2)];
			System.arraycopy(cells, 0, grown, 0, cellCount);
			cells = grown;
		}
		cells[col] = cell;
		if (col >= cellCount)
			cellCount = col + 1;
	}

	public int getCellCount()
	{
		return cellCount;
	}

	/**
	 * The last column that the row holds, or -1 for an empty row.
	 */
	public int getLastCol()
	{
		return cellCount - 1;
	}

	public int getLastIndex()
	{
		return cellCount - 1;
	}

	/**
	 * The last column that holds a cell that is not empty, or -1 when there is none.
	 */
	public int findLastCell()
	{
		for (int col = cellCount - 1; col >= 0; col--)
		{
			if (cells[col] != null && !cells[col].isEmpty())
				return col;
		}
		return -1;
	}
}
