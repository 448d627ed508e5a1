/*
 * Holds one cell's working state: a reusable value buffer, an attachment, a formula, a code kept
 * in a one-element array, and visible and dirty flags. clear resets all of it. setFormula resets
 * it whenever the formula changes. copy duplicates another state's fields into this one.
 */
package com.selnotia.ss;

import com.selnotia.border.Attachment;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;

public class SheetCellState extends MutableBase
{
	protected SheetCellState(SheetCellState other, CopyInfo copyinfo)
	{
		super(other, copyinfo);
		valueBuffer = new CellValue();
	}

	public SheetCellState()
	{
		valueBuffer = new CellValue();
		clear();
	}

	@Override
	public void clear()
	{
		// Creates the buffer when it is absent, so clear never dereferences a null buffer.
		if(valueBuffer == null)
			valueBuffer = new CellValue();
		valueBuffer.clear();
		extraRef = null;
		formula = null;
		codeHolder[0] = -1;
		dirtyFlag = false;
		visibleFlag = false;
	}

	@Override
	public Mutable newInstance(CopyInfo copyinfo)
	{
		return new SheetCellState();
	}

	@Override
	public void copy(Const source, CopyInfo copyinfo)
	{
		SheetCellState other = (SheetCellState)source;
		// The buffer and formula are copied through a SheetCopyInfo derived from copyinfo, and the
		// attachment through copyinfo itself. A missing formula stays null.
		SheetCopyInfo sheetInfo = SheetCopyInfo.forChild(copyinfo, null);

		valueBuffer.copy(other.valueBuffer, sheetInfo);
		extraRef = (Attachment)CopyUtil.duplicate(other.extraRef, copyinfo);
		formula = other.hasFormula() ? other.formula.duplicate(sheetInfo) : null;
		codeHolder[0] = other.codeHolder[0];
		visibleFlag = other.visibleFlag;
		dirtyFlag = other.dirtyFlag;
	}

	public void accept(CellVisitor cellvisitor)
	{
		cellvisitor.visit(this);
		// The buffer is emptied after the visit, so its contents mean something only inside visit.
		valueBuffer.clear();
	}

	public CellValue getBuffer()
	{
		return valueBuffer;
	}

	public short getCode()
	{
		return codeHolder[0];
	}

	public Formula getFormula()
	{
		return formula;
	}

	public void setFormula(Formula formula)
	{
		// Setting the same formula does nothing. Any other value, null included, first wipes the
		// buffer, the attachment, the code and both flags.
		if(formula != this.formula)
		{
			clear();
			this.formula = formula;
		}
	}

	public boolean hasFormula()
	{
		return formula != null;
	}

	public boolean isVisible()
	{
		return visibleFlag;
	}

	public boolean isDirty()
	{
		return dirtyFlag;
	}

	public CellValue valueBuffer;
	public Attachment extraRef;
	public Formula formula;
	public short codeHolder[] = {
		-1
	};
	public boolean visibleFlag;
	public boolean dirtyFlag;
}
