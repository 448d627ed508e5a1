package com.selnotia.ss;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.RowColumnTarget;

/**
 * A rectangular range of cells, given by its first and last row and column. Bounds of -1 stand
 * for no range. A range that reaches the last row or column of the sheet is open-ended.
 */
public class CellRange implements CellArea, RowColumnTarget
{
	/** The last row index of a sheet. */
	private static final int MAX_ROW = 1073741823;

	/** The last column index of a sheet. */
	private static final int MAX_COL = 32767;

	private int firstRow;
	private int firstCol;
	private int lastRow;
	private int lastCol;

	public CellRange()
	{
	}

	public CellRange(int firstRow, int firstCol, int lastRow, int lastCol)
	{
		set(firstRow, firstCol, lastRow, lastCol);
	}

	/**
	 * The range of the one cell at the position.
	 */
	public CellRange(CellPosition position)
	{
		this(position.getRow(), position.getCol(), position.getRow(), position.getCol());
	}

	public CellRange(CellRange range)
	{
		set(range);
	}

	/**
	 * The range of the bounds of a sheet area.
	 */
	public CellRange(com.selnotia.spreadsheet.Bounds bounds)
	{
		this(bounds.getFirstRow(), bounds.getFirstCol(), bounds.getLastRow(), bounds.getLastCol());
	}

	public void set(int firstRow, int firstCol, int lastRow, int lastCol)
	{
		this.firstRow = firstRow;
		this.firstCol = firstCol;
		this.lastRow = lastRow;
		this.lastCol = lastCol;
	}

	public void set(CellRange range)
	{
		set(range.firstRow, range.firstCol, range.lastRow, range.lastCol);
	}

	/**
	 * Sets the bounds in the order left, top, right, bottom: columns and rows.
	 */
	public void assign(CellRange range)
	{
		set(range);
	}

	/**
	 * Sets the bounds rows first, as the pivot areas hand them on: first row, first column, last
	 * row, last column.
	 */
	public void setBounds(int firstRow, int firstCol, int lastRow, int lastCol)
	{
		set(firstRow, firstCol, lastRow, lastCol);
	}

	public void setRows(int firstRow, int lastRow)
	{
		this.firstRow = firstRow;
		this.lastRow = lastRow;
	}

	public void setColumns(int firstCol, int lastCol)
	{
		this.firstCol = firstCol;
		this.lastCol = lastCol;
	}

	@Override
	public void setRow(int index, int row)
	{
		if (index == 0)
			firstRow = row;
		else
			lastRow = row;
	}

	@Override
	public void setColumn(int index, int column)
	{
		if (index == 0)
			firstCol = column;
		else
			lastCol = column;
	}

	public boolean contains(int row, int col)
	{
		return row >= firstRow && row <= lastRow && col >= firstCol && col <= lastCol;
	}

	/**
	 * Whether the range holds every cell from row1, col1 to row2, col2.
	 */
	public boolean containsRange(int row1, int col1, int row2, int col2)
	{
		return contains(row1, col1) && contains(row2, col2);
	}

	/**
	 * Orders ranges by first row, first column, last row and last column; 0 for equal bounds.
	 */
	public int compare(CellRange other, CopyInfo copyInfo)
	{
		if (firstRow != other.firstRow)
			return firstRow < other.firstRow ? -1 : 1;
		if (firstCol != other.firstCol)
			return firstCol < other.firstCol ? -1 : 1;
		if (lastRow != other.lastRow)
			return lastRow < other.lastRow ? -1 : 1;
		if (lastCol != other.lastCol)
			return lastCol < other.lastCol ? -1 : 1;
		return 0;
	}

	/**
	 * The number of columns of the range.
	 */
	public int stride()
	{
		return lastCol - firstCol + 1;
	}

	/**
	 * The number of rows of the range.
	 */
	public int extent()
	{
		return lastRow - firstRow + 1;
	}

	public int getRowCount()
	{
		return lastRow - firstRow + 1;
	}

	public boolean isOpenEnded()
	{
		return lastRow >= MAX_ROW || lastCol >= MAX_COL;
	}

	/**
	 * Whether the range spans every column of its rows.
	 */
	public boolean isWholeRow()
	{
		return firstCol == 0 && lastCol >= MAX_COL;
	}

	public int getFirstRow()
	{
		return firstRow;
	}

	public void setFirstRow(int firstRow)
	{
		this.firstRow = firstRow;
	}

	public int getFirstCol()
	{
		return firstCol;
	}

	public void setFirstCol(int firstCol)
	{
		this.firstCol = firstCol;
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

	public int getFirstColumn()
	{
		return firstCol;
	}

	public int getLastColumn()
	{
		return lastCol;
	}

	public void setLastColumn(int lastCol)
	{
		this.lastCol = lastCol;
	}

	public int getRow()
	{
		return firstRow;
	}

	public int getCol()
	{
		return firstCol;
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

	@Override
	public int firstRow()
	{
		return firstRow;
	}

	@Override
	public int firstCol()
	{
		return firstCol;
	}

	@Override
	public int lastRow()
	{
		return lastRow;
	}

	@Override
	public int lastCol()
	{
		return lastCol;
	}

	public int getTop()
	{
		return firstRow;
	}

	public void setTop(int top)
	{
		this.firstRow = top;
	}

	public int getLeft()
	{
		return firstCol;
	}

	public void setLeft(int left)
	{
		this.firstCol = left;
	}

	public int getStartRow()
	{
		return firstRow;
	}

	public void setStartRow(int startRow)
	{
		this.firstRow = startRow;
	}

	public int getStartCol()
	{
		return firstCol;
	}

	public void setStartCol(int startCol)
	{
		this.firstCol = startCol;
	}

	public int getEndRow()
	{
		return lastRow;
	}

	public int getEndCol()
	{
		return lastCol;
	}

	public void setEndCol(int endCol)
	{
		this.lastCol = endCol;
	}

	public int getBottom()
	{
		return lastRow;
	}

	public int getRight()
	{
		return lastCol;
	}
}
