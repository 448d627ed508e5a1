/*
 * Holds a name and a cell reference with its row and column, and tracks changes with flags.
 * setName raises the textIds flag and setRef the shapeIds flag, and hasChangedFlags reports
 * whether any flag is set. Both of those are Counter keys, the only kind validateFlag accepts.
 * copy and compare handle the local fields and defer the rest to the base class.
 */
package com.selnotia.ss;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FlagHolder;
import com.selnotia.util.FlaggedObject;
import com.selnotia.util.FormatException;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConstHolder;

public class NamedRange extends FlaggedObject implements IdSequence
{
	private CellHit ref;

	private int column;

	private int row;

	private String name;

	private SharedConstHolder owner;

	/**
	 * Passes straight to the base copy constructor; this constructor body sets none of this
	 * class's fields, owner included.
	 */
	protected NamedRange(NamedRange r, CopyInfo ctx)
	{
		super(r, ctx);
	}

	public NamedRange(SharedConstHolder owner)
	{
		super(owner);
		this.owner = owner;
	}

	@Override
	public void clear()
	{
		super.clear();
		return;
	}

	@Override
	public Mutable newInstance(CopyInfo ctx)
	{
		return new NamedRange(this, ctx);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		setFlag(textIds, true);
		this.name = name;
	}

	public CellHit getRef()
	{
		return ref;
	}

	public void setRef(CellHit ref, int row, int column)
	{
		setFlag(shapeIds, true);
		this.ref = ref;
		this.row = row;
		this.column = column;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	/**
	 * Whether setName or setRef set a flag since the flags were last reset.
	 */
	@Override
	public boolean hasChangedFlags()
	{
		return isAnyFlagSet();
	}

	/**
	 * Only IdSequence.Counter keys are accepted; any other key throws FormatException.
	 */
	@Override
	public void validateFlag(FlagHolder.BitMask key) throws FormatException
	{
		if (!(key instanceof IdSequence.Counter))
		{
			throw new FormatException("InvalidArgument");
		}
		return;
	}

	@Override
	public void copy(Const original, CopyInfo ctx)
	{
		NamedRange range = (NamedRange) original;
		// ref is assigned by reference, so the copy and the original share one CellHit.
		this.ref = range.ref;
		this.column = range.column;
		this.row = range.row;
		this.name = range.name;
		super.copy(original, ctx);
		return;
	}

	@Override
	public int compare(Const other, CopyInfo ctx)
	{
		// A nonzero base result is returned as is; the local fields are checked only when the base
		// finds no difference.
		int result = super.compare(other, ctx);
		if (result != 0)
		{
			return result;
		}
		NamedRange range = (NamedRange) other;
		// ref and name compare by identity, row and column by value; any mismatch gives 1.
		if (this.ref == range.ref && this.column == range.column
				&& this.row == range.row && this.name == range.name)
		{
			return 0;
		}
		return 1;
	}
}
