package com.selnotia.spreadsheet;

import java.util.ArrayList;

/**
 * The selection of one pane of a sheet view: its active cell and the selected ranges.
 */
public class PaneSelection
{
	private int activeRow;

	private int activeCol;

	private final ArrayList<CellRange2> ranges = new ArrayList<CellRange2>();

	public int getActiveRow()
	{
		return activeRow;
	}

	public int getActiveCol()
	{
		return activeCol;
	}

	public void setActiveCell(int row, int col)
	{
		activeRow = row;
		activeCol = col;
	}

	public void addSelection(int firstRow, int lastRow, int firstCol, int lastCol)
	{
		ranges.add(new CellRange2(firstRow, firstCol, lastRow, lastCol));
	}

	/**
	 * The number of selected ranges.
	 */
	public int size()
	{
		return ranges.size();
	}

	public CellRange2 getRange(int index)
	{
		return ranges.get(index);
	}

	/**
	 * Selects the single cell at row and col and makes it the active cell.
	 */
	public void setOrigin(int row, int col)
	{
		ranges.clear();
		setActiveCell(row, col);
		addSelection(row, row, col, col);
	}

	public void clear()
	{
		ranges.clear();
		activeRow = 0;
		activeCol = 0;
	}

	public void copyFrom(PaneSelection other)
	{
		activeRow = other.activeRow;
		activeCol = other.activeCol;
		ranges.clear();
		for (CellRange2 range : other.ranges)
			ranges.add(new CellRange2(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol()));
	}
}
