package com.selnotia.spreadsheet;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;

import java.util.ArrayList;

/**
 * An ordered list of cell ranges: the areas of a selection, the merged areas of a sheet, or the
 * ranges along a border line.
 */
public class RangeList
{
	private final ArrayList<CellRange3> ranges = new ArrayList<>();

	/** The context the list was made for; null for a list made without one. */
	private final EngineContext context;

	public RangeList()
	{
		this(null);
	}

	public RangeList(EngineContext context)
	{
		this.context = context;
	}

	public void add(CellRange3 range)
	{
		ranges.add(range);
	}

	public void clear()
	{
		ranges.clear();
	}

	/**
	 * Makes this list hold copies of the ranges of the source list.
	 */
	public void copy(RangeList source, CopyInfo copyInfo)
	{
		ranges.clear();
		for (int i = 0; i < source.size(); i++)
			ranges.add(new CellRange3(source.get(i)));
	}

	public int size()
	{
		return ranges.size();
	}

	public int getCount()
	{
		return ranges.size();
	}

	public CellRange3 get(int index)
	{
		return ranges.get(index);
	}

	public CellRange3 getRange(int index)
	{
		return ranges.get(index);
	}
}
