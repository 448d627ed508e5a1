package com.selnotia.util;

/**
 * Base of the records that a workbook keeps once in an indexed table (fonts and the like): the
 * record knows its index in the table, copies itself in two steps (createCopy makes the empty
 * record, copyFields fills it) and compares by its fields.
 */
public abstract class ConstRecordBase extends IndexSlot
{
	public ConstRecordBase()
	{
	}

	protected ConstRecordBase(ConstRecordBase source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	/**
	 * Creates the empty record that copyFields fills.
	 */
	protected abstract Mutable createCopy(CopyInfo copyInfo);

	/**
	 * Copies the fields of other, a record of the same class, into this record.
	 */
	protected abstract void copyFields(Const other, CopyInfo copyInfo);

	@Override
	public Mutable newInstance(CopyInfo copyInfo)
	{
		return createCopy(copyInfo);
	}

	@Override
	public void copy(Const other, CopyInfo copyInfo)
	{
		copyFields(other, copyInfo);
	}

	@Override
	public int compare(Const other, CopyInfo copyInfo)
	{
		return compare(other);
	}

	@Override
	public boolean equals(Const other)
	{
		return other != null && other.getClass() == getClass() && compare(other) == 0;
	}
}
