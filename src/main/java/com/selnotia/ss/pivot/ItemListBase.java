package com.selnotia.ss.pivot;

import com.selnotia.util.MutableBase;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Base for the typed item lists of a pivot field. createCopy returns null here, so a list that
 * must be copied overrides it.
 */
abstract class ItemListBase extends MutableBase
{
	protected abstract void reset();

	protected abstract void writeHeader(FieldValue dst);

	protected abstract void removeAt(int source);

	protected abstract void setBlank();

	protected abstract boolean writeItems(FieldValue out, boolean skipExcel97Limit);

	protected abstract CellValue getItem(int index);

	protected abstract int size();

	@Override
	public Mutable createCopy(CopyInfo p0)
	{
		return null;
	}
}
