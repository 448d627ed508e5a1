package com.selnotia.ss.pivotcache;

import java.util.BitSet;

/**
 * A row of a sheet's records: the columns it holds values in, and the target and state that a
 * condition gives it.
 */
public class RowEntry
{
	private final BitSet values = new BitSet();
	private int target = -1;
	private short state;

	/**
	 * Notes that the row holds a value at the given index.
	 */
	public void setValue(int index)
	{
		values.set(index);
	}

	public boolean hasValue(int index)
	{
		return index >= 0 && values.get(index);
	}

	public int getTarget()
	{
		return target;
	}

	public void setTarget(int target)
	{
		this.target = target;
	}

	public short getState()
	{
		return state;
	}

	public void setState(short state)
	{
		this.state = state;
	}
}
