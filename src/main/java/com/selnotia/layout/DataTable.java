package com.selnotia.layout;

import com.selnotia.border.RecordStream;
import com.selnotia.util.CellValue;

import java.util.ArrayList;

/**
 * The records of a sheet's content as a table: a value for each index, a default value for each
 * column, the definition that lays the records out and the stream they are read from. Commands
 * posted to the table wait until they are taken.
 */
public class DataTable
{
	public final TableDefinition definition = new TableDefinition(this);
	public final RecordStream stream = new RecordStream();
	private final ArrayList<CellValue> values = new ArrayList<CellValue>();
	private final ArrayList<CellValue> defaults = new ArrayList<CellValue>();
	private final ArrayList<Integer> posted = new ArrayList<Integer>();
	private boolean locked;

	/**
	 * The value at index, or null where the table has none.
	 */
	public CellValue valueAt(int index)
	{
		return index >= 0 && index < values.size() ? values.get(index) : null;
	}

	public void setValueAt(int index, CellValue value)
	{
		while (values.size() <= index)
			values.add(null);
		values.set(index, value);
	}

	/**
	 * The default value of the column, or null where none is set.
	 */
	public CellValue getDefault(int column)
	{
		return column >= 0 && column < defaults.size() ? defaults.get(column) : null;
	}

	public void setDefault(int column, CellValue value)
	{
		while (defaults.size() <= column)
			defaults.add(null);
		defaults.set(column, value);
	}

	/**
	 * Marks the records read from the stream as stale.
	 */
	public void invalidate()
	{
		stream.setCached(false);
	}

	/**
	 * Posts a command to the table; the records are stale until it has run.
	 */
	public void post(int command)
	{
		posted.add(Integer.valueOf(command));
		invalidate();
	}

	/**
	 * The commands posted since the last call, in the order they were posted.
	 */
	public int[] takePosted()
	{
		int[] commands = new int[posted.size()];
		for (int i = 0; i < commands.length; i++)
			commands[i] = posted.get(i).intValue();
		posted.clear();
		return commands;
	}

	public boolean isLocked()
	{
		return locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}
}
