package com.selnotia.formula;

import com.selnotia.spreadsheet.CellIterator;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;

/**
 * The pass that follows sheets copied from one book into another: the formulas of the copied
 * sheets (cells and conditional-format rules), of their local names and of the target book's
 * anchors that refer to sheets of the source book are pointed at the copies that the engine's
 * sheet mapping gives; book-level names keep theirs.
 */
class SheetSyncOp extends RecalcEngine.RefOperation {

	private final RecalcEngine engine;

	SheetSyncOp(RecalcEngine engine) {
		engine.super();
		this.engine = engine;
	}

	/**
	 * A sheet of the target book that received a copy.
	 */
	private boolean isCopy(SheetImpl sheet) {
		if (sheet == null || sheet.workbook != engine.targetBook)
			return false;
		int number = sheet.getSheetNumber();
		return number >= 0 && number < engine.sheetUsed.length && engine.sheetUsed[number];
	}

	@Override
	boolean accepts(SheetCell cell) {
		return cell.format != null && isCopy(cell.sheet);
	}

	@Override
	void visit(CellIterator iter, SheetCell cell) {
	}

	/**
	 * Relinks the sheets of each token; the formula is copied before its first change.
	 */
	@Override
	ArrayFormula rewrite(SheetImpl sheet, ArrayFormula formula) {
		engine.currentFormula = formula;
		engine.needsCopy = true;
		for (engine.cursor = formula.head; engine.cursor != null; engine.cursor = engine.cursor.next)
			engine.fixRefs(engine.cursor);
		return formula != engine.currentFormula ? engine.remapWith(engine.currentFormula) : formula;
	}

	@Override
	boolean acceptWorkbook(Workbook book) {
		return book == engine.targetBook;
	}

	@Override
	void begin() {
	}

	@Override
	boolean acceptName(DefinedName name) {
		return isCopy(name.sheet);
	}

	@Override
	boolean hasFontRefs(Workbook book) {
		return book == engine.targetBook;
	}

	@Override
	void end() {
	}

	@Override
	boolean acceptSheet(SheetImpl sheet) {
		return isCopy(sheet);
	}

	@Override
	void beginSheet(SheetImpl sheet) {
	}

	@Override
	void endSheet(Workbook book, SheetImpl sheet) {
		engine.rebuildRefs(sheet);
	}

	@Override
	void finish() {
	}
}
