/*
 * Records cell ranges in the order visit receives them and returns them by index; a copy made
 * through newCopy takes the source's ranges in copyState.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.Bounds;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedBase;

import java.util.ArrayList;

/**
 * Collects the ranges of the records a sheet's content is walked over, in the order they are
 * visited.
 */
public class RecordVisitor extends SharedBase
{
	private final ArrayList<Bounds> items = new ArrayList<Bounds>();

	public RecordVisitor()
	{
	}

	protected RecordVisitor(RecordVisitor source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	@Override
	protected Mutable newCopy(CopyInfo copyInfo)
	{
		return new RecordVisitor(this, copyInfo);
	}

	@Override
	protected void copyState(Const source, CopyInfo copyInfo)
	{
		// Clearing first makes the copy hold exactly the source's ranges; the Bounds objects
		// themselves are shared, not duplicated.
		items.clear();
		items.addAll(((RecordVisitor) source).items);
	}

	public void visit(Bounds range)
	{
		// Duplicates are kept as given.
		items.add(range);
	}

	public int size()
	{
		return items.size();
	}

	public Bounds getItem(int index)
	{
		return items.get(index);
	}
}
