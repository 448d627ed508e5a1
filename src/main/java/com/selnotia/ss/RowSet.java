package com.selnotia.ss;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.RangeSet;

/**
 * A set of ranges of a sheet, read range by range as CellRange3.
 */
public class RowSet
{
	private final RangeSet ranges = new RangeSet();

	/**
	 * The ranges as the sheet fills them.
	 */
	public RangeSet getRanges()
	{
		return ranges;
	}

	public int size()
	{
		return ranges.size();
	}

	/**
	 * A copy of the range at index.
	 */
	public CellRange3 get(int index)
	{
		CellRange2 range = ranges.getRangeAt(index);
		return new CellRange3(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
	}

	public void clear()
	{
		ranges.clear();
	}
}
