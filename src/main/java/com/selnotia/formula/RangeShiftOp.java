package com.selnotia.formula;

import com.selnotia.spreadsheet.CellIterator;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;

/**
 * The pass of a range update: every formula of every book is rewritten so that its references
 * follow the cells moved from the source box to the target box that the engine holds.
 */
class RangeShiftOp extends RecalcEngine.RefOperation {

	private final RecalcEngine engine;

	RangeShiftOp(RecalcEngine engine, Workbook srcBook, int srcSheet1, int srcRow1, int srcCol1, int srcSheet2,
			int srcRow2, int srcCol2, Workbook dstBook, int dstSheet1, int dstRow1, int dstCol1, int dstSheet2,
			int dstRow2, int dstCol2, int flags) {
		engine.super();
		this.engine = engine;
	}

	@Override
	boolean accepts(SheetCell cell) {
		return cell.format != null;
	}

	/**
	 * Relative references of the cell are taken from where the walk finds it, after the move; the
	 * cell keeps that as its position.
	 */
	@Override
	void visit(CellIterator iter, SheetCell cell) {
		engine.anchorRow = iter.getRow();
		engine.anchorCol = iter.getColumn();
		cell.adjustRange(engine.anchorRow, engine.anchorCol);
	}

	/**
	 * Moves the references of each token; the formula is copied before its first change.
	 */
	@Override
	ArrayFormula rewrite(SheetImpl sheet, ArrayFormula formula) {
		engine.currentFormula = formula;
		engine.needsCopy = true;
		for (engine.cursor = formula.head; engine.cursor != null; engine.cursor = engine.cursor.next)
			engine.adjustRefs(engine.cursor);
		return formula != engine.currentFormula ? engine.remapWith(engine.currentFormula) : formula;
	}

	@Override
	boolean acceptWorkbook(Workbook book) {
		return true;
	}

	/**
	 * Defined names and format anchors have no cell of their own.
	 */
	@Override
	void begin() {
		engine.anchorRow = 0;
		engine.anchorCol = 0;
	}

	@Override
	boolean acceptName(DefinedName name) {
		return true;
	}

	@Override
	boolean hasFontRefs(Workbook book) {
		return true;
	}

	@Override
	void end() {
	}

	@Override
	boolean acceptSheet(SheetImpl sheet) {
		return true;
	}

	@Override
	void beginSheet(SheetImpl sheet) {
		engine.anchorRow = 0;
		engine.anchorCol = 0;
	}

	@Override
	void endSheet(Workbook book, SheetImpl sheet) {
	}

	@Override
	void finish() {
		engine.inRangeUpdate = false;
		engine.inTarget = false;
	}
}
