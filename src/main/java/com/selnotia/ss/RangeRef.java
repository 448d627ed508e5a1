package com.selnotia.ss;

import com.selnotia.spreadsheet.SheetImpl;

import java.util.ArrayList;

/**
 * A reference that a formula resolves to: one or more areas of cells on one sheet. The sheet is
 * null until the reference is resolved to a sheet.
 */
public class RangeRef
{
	public SheetImpl sheet;

	private final ArrayList<CellRange> areas = new ArrayList<>();

	public RangeRef()
	{
	}

	public void addArea(CellRange area)
	{
		areas.add(area);
	}

	public int getAreaCount()
	{
		return areas.size();
	}

	public CellRange getArea(int index)
	{
		return areas.get(index);
	}
}
