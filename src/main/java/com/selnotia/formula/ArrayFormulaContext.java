package com.selnotia.formula;

import com.selnotia.ss.RangeRef;
import com.selnotia.ss.SheetContext2;
import com.selnotia.ss.SheetEngine;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * context of an array formula calculation: the sheet, cell and emitter, the row and column
 * index, and three optional ranges with their flags. It cannot be copied.
 */
class ArrayFormulaContext extends FormulaContext
{
	SheetEngine sheet;
	SheetContext2 cell;
	ArrayFormula parent;
	FormulaToken formulaData;
	int rowIndex,colIndex;
	RangeRef rangeA; boolean flagA;
	RangeRef rangeB; boolean flagB;
	RangeRef rangeC; boolean flagC;

	@Override
	public final Mutable newInstance(CopyInfo cpyInf)
	{
		// This context refuses copying; newInstance and copy both throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public final void copy(Const src, CopyInfo cpyInf)
	{
		throw new UnsupportedOperationException();
	}

	void init(SheetEngine sheet, SheetContext2 cell, ArrayFormula emitter, int row, int column)
	{
		this.sheet = sheet;
		this.cell = cell;
		this.parent = emitter;
		// A null emitter leaves formulaData null.
		this.formulaData = emitter == null ? null : emitter.head;
		rowIndex = row;
		colIndex = column;
		// clear the optional ranges and their flags
		rangeC = null;
		rangeB = null;
		rangeA = null;
		flagC = false;
		flagB = false;
		flagA = false;
	}

	final int getRowIndex() { return rowIndex; }
	final int getColIndex() { return colIndex; }

}
