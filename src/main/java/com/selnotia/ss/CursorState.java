package com.selnotia.ss;

/**
 * A walk over the cells of one sheet, by their slot in the sheet's cell list: from the first
 * cell forward, or from the last backward. The sheet keeps its cells as a list, without the
 * nodes, blocks or hit chains of a laid-out sheet, so the walk has none of these to give.
 */
public class CursorState
{
	private Worksheet sheet;
	private boolean forward;
	private int slot = -1;

	/**
	 * Starts the walk over sheet: on its first cell when fromFirst is set, else on its last.
	 * False when the sheet holds no cell.
	 */
	public boolean begin(Worksheet sheet, boolean fromFirst)
	{
		this.sheet = sheet;
		this.forward = fromFirst;
		slot = fromFirst ? 0 : sheet.cellCount - 1;
		return isOnCell();
	}

	/**
	 * Moves to the next cell of the walk; false past the end, or before begin.
	 */
	public boolean next()
	{
		if (!isOnCell())
			return false;
		slot += forward ? 1 : -1;
		return isOnCell();
	}

	private boolean isOnCell()
	{
		return sheet != null && slot >= 0 && slot < sheet.cellCount;
	}

	public SheetContext currentNode()
	{
		return null;
	}

	public CellBlock currentBlock()
	{
		return null;
	}

	/**
	 * The slot of the current cell in the sheet's cell list; -1 when the walk stands on none.
	 */
	public int currentSlot()
	{
		return isOnCell() ? slot : -1;
	}

	/**
	 * The sheet keeps no column for its cells: the column is the one of the slot, -1 when the
	 * walk stands on no cell.
	 */
	public int currentColumn()
	{
		return currentSlot();
	}

	public HitChain currentHits()
	{
		return null;
	}
}
