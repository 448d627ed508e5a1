package com.selnotia.util;

/**
 * Base of the values that a workbook keeps once in an indexed table, such as its number
 * formats: an entry knows its index in the table and copies itself in two steps, createInstance
 * making the empty value and copyFrom filling it from the source.
 */
public class MutableConst extends IndexSlot
{
	public MutableConst()
	{
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo)
	{
		return createInstance(copyInfo);
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo)
	{
		copyFrom(source, copyInfo);
	}

	/**
	 * Creates the empty value that copyFrom fills.
	 */
	protected Mutable createInstance(CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Copies the state of source, a value of the same class, into this one; the base holds no
	 * state of its own to copy.
	 */
	protected void copyFrom(Const source, CopyInfo copyInfo)
	{
	}
}
