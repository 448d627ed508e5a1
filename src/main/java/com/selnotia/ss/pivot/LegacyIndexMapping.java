/*
 * Adapts a FieldValue item list to the series interface. Point reads go to the list's peekItem or
 * getPendingItem, and both counts come from getSizeCount. update and onPrepare work as a pair:
 * update saves every item's legacy new index into an array, and onPrepare writes those indexes
 * back onto the same positions, so update must run first.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.Mutable;

public class LegacyIndexMapping extends SeriesBase
{
	transient int[] legacyIndices; // saved by update, restored by onPrepare

	LegacyIndexMapping(FieldValue secondary)
	{
		super(secondary, null);
	}

	@Override
	public Mutable createInstance(CopyInfo p0)
	{
		LegacyIndexMapping copy = new LegacyIndexMapping((FieldValue) this
			.getPrimary().getCopy(p0));
		return copy;
	}

	@Override
	public void copyFrom(Const p0, CopyInfo p1)
	{
		super.copyFrom(p0, p1);
	}

	@Override
	protected CellValue getPoint(int index)
	{
		return this.getPrimary().peekItem(index);
	}

	@Override
	protected CellValue getPointBack(int index)
	{
		return this.getPrimary().getPendingItem(index);
	}

	@Override
	protected int getPointCount()
	{
		return this.getPrimary().getSizeCount();
	}

	@Override
	protected CellValue getPointAhead(int index)
	{
		return this.getPrimary().peekItem(index);
	}

	@Override
	protected CellValue getPointAt(int index)
	{
		return this.getPrimary().getPendingItem(index);
	}

	@Override
	protected int getSize()
	{
		return this.getPrimary().getSizeCount();
	}

	@Override
	protected CellValue createPoint(com.selnotia.util.CellValue mutable, FormatEnv context)
	{
		return null;
	}

	@Override
	protected void rebuild()
	{
		// Only a positive state links a frame. The FieldValue at that cell of the primary's
		// context becomes both overlay and next, and its group points back at the primary.
		int state = this.getState();
		if (state > 0)
		{
			FieldValue frame = this.getPrimary().getContext().cellAt(state);
			this.setOverlay(frame);
			this.setNext(frame);
			frame.getGroup().setPrev(this.getPrimary());
		}
		this.getPrimary().clearBuffer();
	}

	@Override
	protected void applyValue(boolean value)
	{
	}

	@Override
	protected void update(boolean forward)
	{
		FieldValue itemList = this.getPrimary();
		int totalCount = this.getPointCount();
		// The new array is sized to the current point count. onPrepare later walks the count it
		// reads at that time, so the array needs at least that many entries.
		this.legacyIndices = new int[totalCount];
		for (int index = 0; index < totalCount; ++index)
		{
			CellValue value = itemList.peekItem(index);
			this.legacyIndices[index] = value.getLegacyNewIndex();
		}
		itemList.clearBuffer();
	}

	@Override
	protected void onPrepare()
	{
		FieldValue itemList = this.getPrimary();
		int totalCount = this.getPointCount();
		for (int index = 0; index < totalCount; ++index)
		{
			CellValue value = itemList.peekItem(index);
			value.setLegacyNewIndex(this.legacyIndices[index]);
		}
	}

	@Override
	protected void detach()
	{
	}

}
