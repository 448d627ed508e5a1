/*
 * Carries the workbook, sheet, array formula and cell position of one evaluation, set together by
 * setup and read back through getRow and getCol. Copying is not supported: newInstance and copy
 * always throw UnsupportedOperationException.
 */
package com.selnotia.formula;

import com.selnotia.util.IndexSlot;
import com.selnotia.spreadsheet.SheetImpl;

class SheetEvalContext extends IndexSlot {
	com.selnotia.ss.Workbook book;
	SheetImpl sheetRef;
	ArrayFormula refRange;
	FormulaToken cellRange;
	int row, col;

	SheetEvalContext() {
	}

	@Override
	public final com.selnotia.util.Mutable newInstance(final com.selnotia.util.CopyInfo ci) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void copy(final com.selnotia.util.Const src, final com.selnotia.util.CopyInfo ci) {
		throw new UnsupportedOperationException();
	}

	/**
	 * cellRange is af.token, or null when af is null. row and col are stored as given.
	 */
	void setup(com.selnotia.ss.Workbook book, SheetImpl ref, ArrayFormula af, int row, int col) {
		this.book = book;
		this.sheetRef = ref;
		this.refRange = af;
		// With a null af, cellRange is null; otherwise it is af's head token.
		this.cellRange = af == null ? null : af.head;
		this.row = row;
		this.col = col;
	}

	final int getRow() {
		return row;
	}

	final int getCol() {
		return col;
	}

}
