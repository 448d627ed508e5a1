package com.selnotia.ss.pivotcache;

/**
 * A range of cells that a pivot cache condition is matched against.
 */
public class CellRange
{
	/**
	 * A cell of the range given by its absolute row and column.
	 */
	public static class FixedCell
	{
		public final int row;
		public final int col;

		public FixedCell(int row, int col)
		{
			this.row = row;
			this.col = col;
		}
	}
}
