package com.selnotia.spreadsheet;

import com.selnotia.style.FormatRuns;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.TextBuffer;

class CellFormatCache extends CellValue 
{
	CellData format;	
	boolean hasMerge;	
	boolean isEmpty;
	boolean alignment;
	CellRange2 mergedRange;
	FormatRuns hyperlink;
	/**
	 * Whether the cell shown has a formula; for a merge, the formula of the merge's first cell.
	 */
	boolean formulaShown;
	
	/**
	 * Scratch cache reused across passes; copying always throws.
	 */
	@Override
	public Mutable newInstance(CopyInfo cTable)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void copy(Const source, CopyInfo cTable)
	{
		throw new UnsupportedOperationException();
	}
	
	public void setFromCell(CellRecord cell)
	{
		super.assignFrom(cell);
		format = cell.style;
		hyperlink = cell.getRichText();
		alignment = cell.isWrapped();				
		formulaShown = cell.hasFormula();
	}
	
	public void setFromCellWithRange(CellRecord cell, TextBuffer range)
	{
		// Takes its text from the given range instead of the cell value, and clears the hyperlink.
		setTextCopy(range);
		format = cell.style;
		hyperlink = null;
		alignment = cell.isWrapped();					
		formulaShown = cell.hasFormula();
	}
	
	public final boolean isFormula()
	{
		return formulaShown;
	}
	
	public final boolean isFlagged()
	{
		return hasMerge;
	}
	
	@Override
	public final void clear()
	{
		// hasMerge, isEmpty and alignment are left unchanged.
		super.clear();
		
		format = null;
		mergedRange = null;
		hyperlink = null;		
	}	
}
