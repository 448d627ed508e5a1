package com.selnotia.ss;

import java.util.ArrayList;

/**
 * A sheet held by a sheet container: its cells, whether it was deleted, and the bindings that
 * span from it to other sheets.
 */
public class Worksheet
{
	/** Set once the sheet is deleted; lookups by name pass over it. */
	public boolean deleted;

	/** The cells of the sheet; the first cellCount entries are in use. */
	public Cell[] cells = new Cell[0];
	public int cellCount;

	private final ArrayList<SpanBinding> bindings = new ArrayList<>();

	public boolean hasCells()
	{
		return cellCount > 0;
	}

	/**
	 * Adds the cell after the cells of the sheet.
	 */
	public void addCell(Cell cell)
	{
		if (cellCount == cells.length)
		{
			Cell[] grown = new Cell[Math.max(8, cells.length * 2)];
			System.arraycopy(cells, 0, grown, 0, cellCount);
			cells = grown;
		}
		cells[cellCount++] = cell;
	}

	/**
	 * Records a binding that spans from this sheet to the other one.
	 */
	public void linkBinding(Worksheet other, SpanBinding binding)
	{
		if (other != this && !bindings.contains(binding))
			bindings.add(binding);
	}
}
