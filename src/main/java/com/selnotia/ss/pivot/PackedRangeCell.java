/*
 * Holds a range as two packed longs. setLower and setUpper convert doubles using the workbook's
 * date mode, getLower and getUpper convert back, and the Bits getters return the raw longs.
 * applyValue forwards to the superclass only while the primary FieldValue is enabled, and detaches
 * otherwise.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.ColumnFormula;
import com.selnotia.ss.Workbook;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.Mutable;
import com.selnotia.util.NoValueException;

public class PackedRangeCell extends TimeAxis
{
	private long lowerBound;
	private long upperBound;

	public PackedRangeCell(FieldValue owner, int timeBits, int flags)
	{
		// timeBits is kept as the size, and createInstance passes getSize() back in.
		super(owner, null, timeBits, flags);
	}

	@Override
	public Mutable createInstance(CopyInfo p0)
	{
		// The copy's flags argument is taken from the context's calc count, not from this
		// instance.
		PackedRangeCell copy = new PackedRangeCell((FieldValue) this
			.getPrimary().getCopy(p0), this.getSize(), this.getPrimary().getContext().getCalcCount());
		return copy;
	}

	@Override
	public void copyFrom(Const aCopy, CopyInfo p1)
	{
		PackedRangeCell copy = (PackedRangeCell) aCopy;
		this.lowerBound = copy.lowerBound;
		this.upperBound = copy.upperBound;
		super.copyFrom(aCopy, p1);
	}

	@Override
	public final double getLower()
	{
		return ColumnFormula.toDouble(this.lowerBound);
	}

	@Override
	public final long getStartBits()
	{
		return this.lowerBound;
	}

	@Override
	public final void setUpper(double value)
	{
		this.upperBound = ColumnFormula.toBits(this.getPrimary().getContext().getDateMode(), value);
	}

	@Override
	public final void setTimeParts(int hours, int minutes, int seconds, int milliseconds, int size, int flags)
	{
		// Packs flags from bit 0, size from bit 8, milliseconds from bit 16 and seconds from bit
		// 24, with minutes plus hours shifted by 16 in the upper 32 bits. For example, 2h 30m 15s
		// 0ms with size 1 and flags 3 gives a low word of 251658499 and a high word of 131102.
		this.lowerBound = flags + (size << 8) + (milliseconds << 16) + (seconds << 24) +
			    ((long)(minutes + (hours << 16)) << 32);
	}

	@Override
	public final double getUpper()
	{
		return ColumnFormula.toDouble(this.upperBound);
	}

	@Override
	public final long getEndBits()
	{
		return this.upperBound;
	}

	@Override
	public final void setLower(double value)
	{
		this.lowerBound = ColumnFormula.toBits(this.getPrimary().getContext().getDateMode(), value);
	}

	@Override
	public final void setTimePartsRaw(int hours, int minutes, int seconds, int milliseconds, int size, int flags)
	{
		// Uses the same packing as setTimeParts, but writes the result to upperBound.
		this.upperBound = flags + (size << 8) + (milliseconds << 16) + (seconds << 24) +
			    ((long)(minutes + (hours << 16)) << 32);
	}

	@Override
	protected void applyValue(boolean abort) throws NoValueException
	{
		if (this.getPrimary().getEnabled())
		{
			super.applyValue(abort);
		}
		else
		{
			this.detach();
		}
	}

	@Override
	protected NumberFormatCode getDataRange(Workbook book)
	{
		return book.getBuiltinFormat(14);
	}
}
