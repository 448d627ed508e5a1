package com.selnotia.spreadsheet;

import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;
import com.selnotia.util.SharedConst;
import com.selnotia.util.XlsException;

/**
 * A formula of a form control that refers to cells: the range whose cells are the entries of a
 * list, or the cell that the value of the control is linked to. The formula is evaluated on the
 * sheet of the control; the cells of the range it gives are the values, read by position along the
 * range (down a column, or along a row for a range of one row).
 */
public class FormulaLink extends MutableBase implements SharedConst, DrawObjectMapper {

	private final Format owner;

	private DrawObject formula;

	/** The cells the formula referred to when it was last evaluated; null before. */
	private CellRange2 range;

	/** The sheet of those cells. */
	private SheetImpl rangeSheet;

	public FormulaLink(Format owner) {
		this.owner = owner;
	}

	protected FormulaLink(FormulaLink source, CopyInfo copyInfo) {
		super(source, copyInfo);
		owner = source.owner;
	}

	@Override
	protected Mutable newCopy(CopyInfo copyInfo) {
		return new FormulaLink(this, copyInfo);
	}

	/**
	 * Takes the formula of source, moved into the copy when the copy has a context; the cells are
	 * found again on the next evaluation.
	 */
	@Override
	protected void copyState(Const source, CopyInfo copyInfo) {
		FormulaLink other = (FormulaLink) source;
		formula = other.formula != null && copyInfo instanceof CopyContext
				? other.formula.cloneFor((CopyContext) copyInfo) : other.formula;
		range = null;
		rangeSheet = null;
	}

	public DrawObject getFormula() {
		return formula;
	}

	public boolean hasFormula() {
		return formula != null;
	}

	public void setFormula(DrawObject formula) {
		this.formula = formula;
		reset();
	}

	@Override
	public DrawObject resolve(DrawObject formula) {
		DrawObject old = this.formula;
		setFormula(formula);
		return old;
	}

	/**
	 * Forgets the cells found by the last evaluation.
	 */
	public void reset() {
		range = null;
		rangeSheet = null;
	}

	/**
	 * Finds the cells the formula refers to now, under the engine context of the workbook; a
	 * formula that gives no range gives no values.
	 */
	public void evaluate() {
		reset();
		SheetImpl sheet = owner.getSheet();
		if (formula == null || sheet == null)
			return;
		sheet.workbook.getContext().lock();
		try {
			ChartRange result = sheet.workbook.calcEngine().evalCell(formula, sheet, 0, 0, false);
			CellRange2 cells = new CellRange2();
			if (result != null && result.fillRange(cells)) {
				range = cells;
				rangeSheet = result.getSheetFilter() != null ? result.getSheetFilter() : sheet;
			}
		} finally {
			sheet.workbook.getContext().unlock();
		}
	}

	private CellRange2 getRange() {
		if (range == null)
			evaluate();
		return range;
	}

	/**
	 * The number of cells the formula refers to.
	 */
	public int getCount() {
		CellRange2 cells = getRange();
		return cells == null ? 0 : (cells.getLastRow() - cells.getFirstRow() + 1)
				* (cells.getLastCol() - cells.getFirstCol() + 1);
	}

	/**
	 * The value of cell index of the range, or null when there is no such cell or it is empty.
	 */
	public CellValue getValue(int index) {
		CellRange2 cells = getRange();
		if (cells == null || index < 0 || index >= getCount())
			return null;
		int width = cells.getLastCol() - cells.getFirstCol() + 1;
		int row;
		int col;
		if (cells.getFirstRow() == cells.getLastRow()) {
			row = cells.getFirstRow();
			col = cells.getFirstCol() + index;
		} else {
			row = cells.getFirstRow() + index / width;
			col = cells.getFirstCol() + index % width;
		}
		return rangeSheet.getCell(row, col);
	}

	/**
	 * The row of the first cell the formula refers to, or -1.
	 */
	public int getRow() {
		CellRange2 cells = getRange();
		return cells == null ? -1 : cells.getFirstRow();
	}

	/**
	 * The column of the first cell the formula refers to, or -1.
	 */
	public int getCol() {
		CellRange2 cells = getRange();
		return cells == null ? -1 : cells.getFirstCol();
	}

	/**
	 * Writes value into the first cell the formula refers to, under the engine context; nothing
	 * happens without one.
	 */
	public void setValue(double value) throws XlsException {
		if (getRange() == null)
			return;
		rangeSheet.workbook.getContext().lock();
		try {
			rangeSheet.setNumber(getRow(), getCol(), value);
		} finally {
			rangeSheet.workbook.getContext().unlock();
		}
	}
}
