package com.selnotia.spreadsheet;

import java.util.Iterator;
import java.util.Map;

/**
 * Goes through the cells that a sheet holds in a block, row by row.
 */
public class RangeWalker
{
	private final SheetDrawing sheet;

	private final CellRange3 range;

	private Iterator<SheetDrawing.CellRow> rows;

	private Iterator<Map.Entry<Integer, Cell>> cells;

	private Map.Entry<Integer, Cell> current;

	public RangeWalker(SheetDrawing sheet, CellRange3 range)
	{
		this.sheet = sheet;
		this.range = range;
	}

	/**
	 * Goes to the first cell of the block.
	 *
	 * @return false when the block holds no cell
	 */
	public boolean first()
	{
		rows = sheet.rowsIn(range.getFirstRow(), range.getLastRow()).values().iterator();
		cells = null;
		return next();
	}

	/**
	 * Goes to the next cell of the block.
	 *
	 * @return false past the last cell
	 */
	public boolean next()
	{
		while (cells == null || !cells.hasNext())
		{
			if (rows == null || !rows.hasNext())
			{
				current = null;
				return false;
			}
			cells = rows.next().cells.subMap(Integer.valueOf(range.getFirstCol()), true,
					Integer.valueOf(range.getLastCol()), true).entrySet().iterator();
		}
		current = cells.next();
		return true;
	}

	/**
	 * The cell that the walker is at; null before first and past the last cell.
	 */
	public Cell getCell()
	{
		return current != null ? current.getValue() : null;
	}
}
