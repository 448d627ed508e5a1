package com.selnotia.pool;

import java.util.ArrayList;

/**
 * A sheet that a record stream reads its pooled records into: its cells by index and the
 * formula sections read for it.
 */
public class Sheet
{
	private final ArrayList<CommentShapeImp> cells = new ArrayList<>();
	private final ArrayList<CopyStrategyContext> formulas = new ArrayList<>();
	private final ArrayList<RangeEntry> ranges = new ArrayList<>();

	public void addCell(CommentShapeImp cell)
	{
		cells.add(cell);
	}

	/**
	 * The cell at the index, or null for an index outside the sheet.
	 */
	public CommentShapeImp cellAt(int index)
	{
		return index >= 0 && index < cells.size() ? cells.get(index) : null;
	}

	public void addFormulas(CopyStrategyContext formula, RecordStream stream)
	{
		formulas.add(formula);
	}

	public void addRange(RangeEntry range, RecordStream stream)
	{
		ranges.add(range);
	}

	public int getRangeCount()
	{
		return ranges.size();
	}

	public RangeEntry getRange(int index)
	{
		return ranges.get(index);
	}
}
