/*
 * Keeps one registry per context, made by the context-local factory on first request through
 * getInstance, with two tables of entries built at construction. Each entry pairs a formula name,
 * data from StringUtils.getPassword and a key with a numeric index: primary entries are numbered
 * from 196, secondary ones from 0. Entries are looked up by key through find and indexOf, or by
 * number through getEntry. getBuffer hands out one shared CopyInfo that is emptied on each call.
 */
package com.selnotia.registry;

import com.selnotia.util.Context;
import com.selnotia.util.ContextLocal;
import com.selnotia.util.Uuid;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.StringUtils;

public class FunctionRegistry
{
	/**
	 * Position i of primaryTable holds the entry numbered i + 196, while position i of
	 * secondaryTable holds the entry numbered i.
	 */
	ObjectArray primaryTable;
	ObjectArray secondaryTable;

	private static ContextLocal factory = new ContextLocal()
	{
		@Override
		protected Object create(Context context)
		{
			return new FunctionRegistry(context);
		}
	};

	Context context;
	CopyInfo buffer;

	private FunctionRegistry(Context context)
	{
		this.context = context;
		initTables();
	}

	private void initTables()
	{
		// pairs of formula name and encoded data
		String[] values = {
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				""
		};

		String[] secondaryValues = {
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				""
		};

		primaryTable = new ObjectArray(TableEntry.class);
		primaryTable.setSize(48);

		// Each pass reads the name from an even slot and the data from the next odd slot; for i =
		// 2 it reads values[4] and values[5], takes primaryKeys[2], and numbers the entry 198.
		for (int i = 0; i < 48; i++)
		{
			String formulaName = values[2 * i];
			byte[] crypted = StringUtils.getPassword(values[2 * i + 1]);
			int index = i + 196; //primary index starts at 196
			TableEntry entry = new TableEntry(formulaName, crypted, primaryKeys[i], index);
			primaryTable.set(i, entry);
		}

		secondaryTable = new ObjectArray(TableEntry.class);
		secondaryTable.setSize(24);

		for (int i = 0; i < 24; i++)
		{
			String formulaName = secondaryValues[2 * i];
			byte[] crypted = StringUtils.getPassword(secondaryValues[2 * i + 1]);
			int index = i + 0;
			TableEntry entry = new TableEntry(formulaName, crypted, secondaryKeys[i], index);
			secondaryTable.set(i, entry);
		}
	}

	static FunctionRegistry getInstance(Context context)
	{
		return (FunctionRegistry) factory.get(context);
	}

	/**
	 * The same CopyInfo is returned each time and cleared first, so a caller must finish with it
	 * before anyone calls this again.
	 */
	public final CopyInfo getBuffer()
	{
		if (buffer == null)
		{
			buffer = new CopyInfo();
		}
		else
		{
			buffer.clearAll();
		}

		return buffer;
	}

	private static Uuid[] primaryKeys = {
	};
	private static Uuid[] secondaryKeys = {
	};

	/**
	 * Appended entries can be found by key, but getEntry reaches only secondary positions 0 to 23.
	 */
	public void register(TableEntry entry)
	{
		secondaryTable.add(entry);
	}

	/**
	 * The primary table is searched first, so where both tables hold a matching key the primary
	 * entry wins; null when neither matches.
	 */
	public TableEntry find(Uuid name)
	{
		for (int i = 0; i < primaryTable.size(); i++)
		{
			TableEntry entry = (TableEntry) primaryTable.get(i);
			if (entry.key.sameAs(name))
			{
				return entry;
			}
		}

		for (int i = 0; i < secondaryTable.size(); i++)
		{
			TableEntry entry = (TableEntry) secondaryTable.get(i);
			if (entry.key.sameAs(name))
			{
				return entry;
			}
		}
		return null;
	}

	public TableEntry getSecondaryEntry(int index)
	{
		return (TableEntry) secondaryTable.get(index);
	}

	public TableEntry getPrimaryEntry(int index)
	{
		return (TableEntry) primaryTable.get(index);
	}

	/**
	 * Numbers 0 to 23 go to the secondary table unchanged; 196 to 243 go to the primary table less
	 * 196, so 200 gives primary position 4; any other number gives null.
	 */
	public TableEntry getEntry(int index)
	{
		if (isSecondaryIndex(index))
		{
			return getSecondaryEntry(index);
		}

		if (isPrimaryIndex(index))
		{
			return getPrimaryEntry(index - 196);
		}

		return null;
	}

	/**
	 * Only the primary table is searched, and the result is the position there (0 to 47), not the
	 * 196-based number; -1 when no key matches.
	 */
	public int indexOf(Uuid formulaName)
	{
		for (int i = 0; i < primaryTable.size(); i++)
		{
			TableEntry entry = (TableEntry) primaryTable.get(i);
			if (entry.key.sameAs(formulaName))
			{
				return i;
			}
		}
		return -1;
	}

	private boolean isPrimaryIndex(int index)
	{
		return (index >= 196 && index <= 243);
	}

	private boolean isSecondaryIndex(int index)
	{
		return (index >= 0x0000 && index <= 0x0017);
	}

}
