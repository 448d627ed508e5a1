/*
 * Stores a pivot field's numeric items as doubles, with NaN marking a blank entry, and records in
 * flag bits whether any value was blank, numeric or non-integral. writeItems copies the values
 * into a FieldValue, and writeHeader sets that FieldValue's header flags from the bits. getItem
 * hands out two reused value objects, so an item it returns changes on the next call.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.BlankValue;
import com.selnotia.ss.layout.NumberValue;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Const;
import com.selnotia.util.DoubleList;
import com.selnotia.util.Mutable;

public class NumberItemList extends ItemListBase
{
	// 'state' bits
	private final static int HasInteger = 1; // set for integral values, not read here
	private final static int IsInteger = 2;
	private final static int IsBlank = 4;
	private final static int IsNumeric = 8;

	// members
	private DoubleList values = new FieldValue.SizedFieldPart();
	/**
	 * Starts as IsInteger only. setNumber clears that bit at the first value with a fractional
	 * part, and nothing sets it again.
	 */
	private int flags = (IsInteger);
	private boolean truncated;
	private NumberValue numericValue;
	private BlankValue blankValue;

	NumberItemList()
	{
		numericValue = new NumberValue(Double.NaN);
		blankValue = new BlankValue();
	}

	@Override
	public Mutable createCopy(CopyInfo p0)
	{
		NumberItemList copy = new NumberItemList();
		copy.copyFrom(this, p0);
		return copy;
	}

	@Override
	public void copyFrom(Const p0, CopyInfo p1)
	{
		NumberItemList copy = (NumberItemList) p0;
		values.copy(copy.values, p1);
		flags = copy.flags;
		truncated = copy.truncated;
		super.copyFrom(p0, p1);
	}

	@Override
	public int compare(Const aKey, CopyInfo p1)
	{
		// Returns 1 for any difference and 0 when values and truncation state match; flags are not
		// compared.
		if (aKey instanceof NumberItemList == false)
			return 1;
		NumberItemList key = (NumberItemList) aKey;
		if (values.equals(key.values) == false)
			return 1;
		if (truncated != key.truncated)
			return 1;
		return 0;
	}

	@Override
	protected void setBlank()
	{
		values.add(Double.NaN);
		flags |= IsBlank;
	}

	protected void setNumber(double value)
	{
		values.add(value);
		// IEEEremainder against 1 is zero only for whole numbers. For example, 3.0 keeps IsInteger
		// while 2.5 clears it; NaN gives NaN, which also fails the test.
		if (Math.IEEEremainder(value, 1) == 0)
		{
			flags |= HasInteger;
		}
		else
		{
			flags &= ~IsInteger;
		}
		flags |= IsNumeric;
	}

	@Override
	protected boolean writeItems(FieldValue out, boolean skipExcel97Limit)
	{
		// Once the list has been marked truncated, writes are refused unless the limit is skipped.
		if ((truncated) && (skipExcel97Limit == false))
			return false;
		int count = values.getSize();
		out.setPending(count);
		for (int index = 0; index < count; ++index)
		{
			double value = values.get(index);
			if (Double.isNaN(value))
			{
				out.touchBlank(true);
			}
			else
			{
				out.putDouble(value, true);
			}
			// With the limit on, the output may hold at most 32500 items. The 32501st item clears
			// the output, sets truncated and returns false.
			if ((skipExcel97Limit == false) && (out.getItemCount() > 32500))
			{
				//if exceeding, reset to original state and flag to 
				//truncate - means item list has missing entries
				out.clearAll();
				truncated = true;
				return false;
			}
		}
		return true;
	}

	@Override
	protected CellValue getItem(int index)
	{
		if ((index < 0) || (index >= values.getSize()))
			return null;
		double value = values.get(index);
		if (Double.isNaN(value))
		{
			return blankValue;
		}
		numericValue.setValue(value);
		return numericValue;
	}

	@Override
	protected int size()
	{
		return values.getSize();
	}

	@Override
	protected void reset()
	{
	}

	@Override
	protected void writeHeader(FieldValue dst)
	{
		int count = values.getSize();
		if (count > 0)
		{
			dst.setEnabled(false);
			dst.setVertical((flags & IsBlank) != 0);
			dst.setGrouped(false);
			if ((flags & IsNumeric) != 0)
			{
				dst.setNumeric(false);
				dst.setShrink(true);
				dst.setRotated((flags & IsInteger) != 0);
			}
			else
			{
				dst.setNumeric(true);
				dst.setRotated(false);
			}
		}
	}

	@Override
	protected void removeAt(int source)
	{
		values.reserve(source);
	}
}
