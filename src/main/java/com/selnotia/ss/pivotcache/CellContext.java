package com.selnotia.ss.pivotcache;

/**
 * The sheet and cell that a condition is matched at.
 */
public class CellContext
{
	public final short sheetIndex;
	public final int row;
	public final int col;

	public CellContext(short sheetIndex, int row, int col)
	{
		this.sheetIndex = sheetIndex;
		this.row = row;
		this.col = col;
	}
}
