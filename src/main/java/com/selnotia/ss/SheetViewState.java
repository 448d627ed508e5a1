package com.selnotia.ss;

import java.util.BitSet;

/**
 * The state of the panes of a sheet view: the width of the caption, the rows of the upper area
 * and the row it is split at, where the lower area is split across, whether the view is collapsed
 * to one row or frozen, and which items are selected.
 */
public class SheetViewState
{
	private int captionWidth;
	private int rowCount;
	private int splitRow;
	private boolean fixedRows;
	private double splitRatio;
	private boolean collapsed;
	private boolean frozen;
	private final BitSet selected = new BitSet();

	public int getCaptionWidth()
	{
		return captionWidth;
	}

	public void setCaptionWidth(int captionWidth)
	{
		this.captionWidth = captionWidth;
	}

	/**
	 * Gives the caption no width of its own again.
	 */
	public void resetCaptionWidth()
	{
		captionWidth = 0;
	}

	public int getRowCount()
	{
		return rowCount;
	}

	public int getSplitRow()
	{
		return splitRow;
	}

	/**
	 * Sets the rows of the upper area and the row it is split at; fixed marks a setup that the
	 * view chose because no other fits.
	 */
	public void setRows(int rowCount, int splitRow, boolean fixed)
	{
		this.rowCount = rowCount;
		this.splitRow = splitRow;
		this.fixedRows = fixed;
	}

	public boolean isFixedRows()
	{
		return fixedRows;
	}

	/**
	 * Sets the number of rows; true when it changed.
	 */
	public boolean resizeRows(int rowCount)
	{
		if (this.rowCount == rowCount)
			return false;
		this.rowCount = rowCount;
		this.fixedRows = false;
		return true;
	}

	/**
	 * Sets the row the upper area is split at; true when it changed.
	 */
	public boolean resizeSplit(int splitRow)
	{
		if (this.splitRow == splitRow)
			return false;
		this.splitRow = splitRow;
		this.fixedRows = false;
		return true;
	}

	/**
	 * Where the lower area is split across, as a fraction of its width.
	 */
	public double getSplitRatio()
	{
		return splitRatio;
	}

	public void setSplitRatio(double splitRatio)
	{
		this.splitRatio = splitRatio;
	}

	public boolean isCollapsed()
	{
		return collapsed;
	}

	public void setCollapsed(boolean collapsed)
	{
		this.collapsed = collapsed;
	}

	public boolean isFrozen()
	{
		return frozen;
	}

	public void setFrozen(boolean frozen)
	{
		this.frozen = frozen;
	}

	public boolean isSelected(int index)
	{
		return selected.get(index);
	}

	public void setSelected(int index, boolean selected)
	{
		this.selected.set(index, selected);
	}
}
