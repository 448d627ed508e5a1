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
	 * The text of the formula shown, which formula view draws after '='; null without a formula.
	 */
	String formulaText;
	/**
	 * Whether the cell holds a hyperlink; its text is then drawn in the followed-link colour where
	 * it has the automatic font colour.
	 */
	boolean highlighted;
	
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
		formulaText = formulaShown && cell.sheet != null
				? cell.sheet.toCellObject(cell, cell.getRow(), cell.getCol(), cell.sheet.workbook.getContext().getConfig()).toString()
				: null;
		highlighted = cell.getHyperlink() != null;
	}
	
	public void setFromCellWithRange(CellRecord cell, TextBuffer range)
	{
		// Takes its text from the given range instead of the cell value, and clears the hyperlink.
		setTextCopy(range);
		format = cell.style;
		hyperlink = null;
		alignment = cell.isWrapped();					
		formulaShown = cell.hasFormula();
		formulaText = formulaShown ? range.toString() : null;
		highlighted = cell.getHyperlink() != null;
	}
	
	public final boolean isFormula()
	{
		return formulaShown;
	}
	
	/**
	 * A logical value, which Lotus evaluation treats as a number.
	 */
	public final boolean isLotusNumeric()
	{
		return isBool();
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
		formulaShown = false;
		formulaText = null;
		highlighted = false;
	}	
}
