package com.selnotia.ss.pivotcache;

import java.util.ArrayList;

/**
 * The rows of one sheet's records, in order.
 */
public class RowList
{
	private final ArrayList<RowEntry> rows = new ArrayList<RowEntry>();

	public int size()
	{
		return rows.size();
	}

	public RowEntry get(int index)
	{
		return rows.get(index);
	}

	public void add(RowEntry row)
	{
		rows.add(row);
	}
}
