package com.selnotia.layout;

import java.util.HashMap;

/**
 * How the records of a data table are laid out: how many there are, and an entry for each item
 * type and index. The entries of the records the table holds are bound to the table.
 */
public class TableDefinition
{
	private final DataTable table;
	private final HashMap<Long, LayoutEntry> entries = new HashMap<Long, LayoutEntry>();
	private int count;

	public TableDefinition(DataTable table)
	{
		this.table = table;
	}

	/**
	 * The number of records laid out.
	 */
	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	/**
	 * The entry of the item type at index, made on first use: bound to the table when the index
	 * is one of its records, unbound otherwise.
	 */
	public LayoutEntry getEntry(short itemType, int index)
	{
		Long key = Long.valueOf(((long) itemType << 32) | (index & 0xFFFFFFFFL));
		LayoutEntry entry = entries.get(key);
		if (entry == null)
		{
			entry = new LayoutEntry(index >= 0 && index < count ? table : null);
			entries.put(key, entry);
		}
		return entry;
	}
}
