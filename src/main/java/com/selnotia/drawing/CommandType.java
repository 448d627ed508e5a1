package com.selnotia.drawing;

import java.util.ArrayList;

/**
 * A table of named entries kept by position, such as the preset fills.
 */
public class CommandType
{
	/**
	 * One named entry of the table.
	 */
	public static class Entry
	{
		private final String name;

		public Entry(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	private final ArrayList<Entry> entries = new ArrayList<Entry>();

	public int add(Entry entry)
	{
		entries.add(entry);
		return entries.size() - 1;
	}

	public Entry get(int index)
	{
		return entries.get(index);
	}

	/**
	 * The position of the entry, or -1 when the table does not hold it.
	 */
	public int indexOf(Entry entry)
	{
		return entries.indexOf(entry);
	}

	public int size()
	{
		return entries.size();
	}
}
