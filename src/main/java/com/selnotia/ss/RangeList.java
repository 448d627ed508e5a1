package com.selnotia.ss;

import java.util.ArrayList;

/**
 * An ordered list of cell ranges, such as the cells that the fields of a pivot table take.
 */
public class RangeList
{
	private final ArrayList<CellRange> ranges = new ArrayList<>();

	public void add(CellRange range)
	{
		ranges.add(range);
	}

	public int size()
	{
		return ranges.size();
	}

	public int count()
	{
		return ranges.size();
	}

	public CellRange get(int index)
	{
		return ranges.get(index);
	}

	public CellRange rangeAt(int index)
	{
		return ranges.get(index);
	}
}
