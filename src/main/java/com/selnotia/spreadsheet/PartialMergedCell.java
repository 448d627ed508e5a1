/*
 * A sheet object over a rectangle of cells. Its kind and style setters succeed only when the
 * superclass accepts the value and a required bit is set, and leaving it through a selection
 * always throws.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.XlsException;

public class PartialMergedCell extends SheetObject 
{
	public PartialMergedCell(SheetImpl sheet, int r, int c, int row2, int col2) 
	{
		super(sheet, r, c, row2, col2, DEFAULT_KIND, 60);
	}

	@Override
	public Mutable newInstance(CopyInfo info) 
	{
		CopyContext ctx = (CopyContext) info;
		// The copy goes to the context's target sheet when one is set, otherwise to this sheet;
		// the cast requires a CopyContext.
		SheetImpl sheet = (ctx.hasTargetSheet()? ctx.getTargetSheet() : getSheet());
		return new PartialMergedCell(sheet, getFirstRow(), getFirstCol(), getLastRow(), getLastCol());
	}

	@Override
	public boolean setKind(short f) 
	{
		// For example 5 passes the bit test and 3 fails it.
		return super.setKind(f) && ((f & 4) != 0);
	}

	@Override
	public boolean setStyle(short f) 
	{
		return super.setStyle(f) && ((f & 1) != 0);
	}

	@Override
	public void onLeave(Selection.Target target) throws XlsException 
	{
		throw new XlsException("PartialMergedCell");
	}
}
