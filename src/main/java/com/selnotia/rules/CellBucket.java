/*
 * Holds a list of cell ranges under an integer key. Ranges can be added one at a time, copied from
 * a list or from another bucket, or dropped when they match any range in a given array. A null
 * list or bucket passed in adds nothing.
 */
package com.selnotia.rules;

import com.selnotia.spreadsheet.CellRange2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CellBucket
{
	public int key;
	public ArrayList<CellRange2> items = new ArrayList<CellRange2>();

	public CellBucket(int key)
	{
		this.key = key;
	}

	public void mergeFrom(CellBucket cb)
	{
		if (cb != null)
			addAll(cb.items);
	}

	public void addAll(List<CellRange2> newItems)
	{
		if (newItems == null)
			return;
		for (int i = 0, size = newItems.size(); i < size; i++)
		{
			add(newItems.get(i));
		}
	}

	public void add(CellRange2 cr)
	{
		items.add(cr);
	}

	public void removeMatching(CellRange2[] srcRanges)
	{
		Iterator<CellRange2> iter = items.iterator();
		while (iter.hasNext())
		{
			CellRange2 cr = iter.next();
			CellRange2[] ranges = srcRanges;
			for (CellRange2 cr2 : ranges)
			{
				// remove matching ranges
				if (cr.matches(cr2))
				{
					// Removing through the iterator keeps the loop valid as the list shrinks, and
					// the break stops after the first match so the same element is never removed
					// twice.
					iter.remove();
					break;
				}
			}
		}
	}
}
