package com.selnotia.ss;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Collects the ranges of the records of a sheet's data.
 */
public class SheetVisitor extends RecordVisitor
{
	public SheetVisitor()
	{
	}

	protected SheetVisitor(SheetVisitor source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	@Override
	protected Mutable newCopy(CopyInfo copyInfo)
	{
		return new SheetVisitor(this, copyInfo);
	}
}
