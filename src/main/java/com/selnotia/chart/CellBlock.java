/*
 * Holds a table of CellValue cells stored as a list of rows, each row itself a MutableArray, plus
 * one header cell and a link to its owning SeriesData. Cells are read by row index first, then by
 * column. Copying duplicates the rows and the header through FormatUtil, while the owner goes
 * through the shared-copy path.
 */
package com.selnotia.chart;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;
import com.selnotia.util.SharedConst;

/**
 * Rows of CellValue and a header cell, tied to the series they belong to.
 */
class CellBlock extends AbstractValue
{
	private SeriesData owner;	
	private CellValue header;
	private MutableArray items;
	
	CellBlock(SeriesData owner)
	{
		this.owner = owner;
		items = new MutableArray(MutableArray.class);
	}

	/**
	 * Sets none of this class's fields, so items, header and owner stay null until copy fills them
	 * from the source.
	 */
	protected CellBlock(
		CellBlock other, 
		CopyInfo info)
	{
		super(other, info);
	}

	@Override
	public Mutable newInstance(CopyInfo info)
	{
		return new CellBlock(this, info);
	}

	@Override
	public void copy(Const src, CopyInfo info)
	{
		CellBlock sp = (CellBlock) src;
		items = (MutableArray) FormatUtil.copyMutable(sp.items, info);
		header = (CellValue) FormatUtil.copyMutable(sp.header, info);
		super.copy(src, info);
		// The owner is cast to SharedConst and passed through copyShared, unlike items and header.
		owner = (SeriesData) FormatUtil.copyShared((SharedConst) sp.owner, info);
	}

	public CellValue getCellAt(
		int row, 
		int col)
	{
		MutableArray items = getRow(row);
		return (CellValue) items.get(col);
	}

	/**
	 * Counts rows, not cells.
	 */
	public int size()
	{
		return items.size();
	}

	public CellValue getHeader()
	{
		return header;
	}

	private MutableArray getRow(int row)
	{
		return (MutableArray) items.get(row);
	}
}
