package com.selnotia.spreadsheet;

import com.selnotia.formula.RecalcEngine;

/**
 * A compiled formula as the sheet keeps it: for a cell, a defined name, a validation or a
 * chart. A shared or array formula covers a block of cells: x is its first corner (x1 the row, x2
 * the column) and y its last (y1 the row, y2 the column).
 */
public interface DrawObject extends com.selnotia.ss.Formula {

	/**
	 * The formula for the copy that the context makes; it may be this formula itself.
	 */
	DrawObject cloneFor(CopyContext context);

	/**
	 * Moves the references of the formula by the offsets of the range; returns whether any moved.
	 */
	boolean applyOffsets(CellRange2 addr);

	/**
	 * The defined name the formula consists of, or null.
	 */
	DefinedName getBase();

	/**
	 * The sheet the formula consists of a reference to, or null.
	 */
	SheetImpl getSheet();

	boolean isHidden();

	/**
	 * Whether the formula has a base cell, so that it covers a block of cells as a shared or array
	 * formula does; a formula without one is kept for its own cell alone.
	 */
	default boolean isShared() {
		return false;
	}

	boolean isLocked();

	boolean isFloating();

	int getX1();

	int getY1();

	int getX2();

	int getY2();

	/**
	 * Sets the block of cells a shared formula covers.
	 */
	void draw(RecalcEngine engine, int firstRow, int firstCol, int lastRow, int lastCol);

	/**
	 * Marks the formula as used, so that it is kept.
	 */
	void setUsed();

	@Override
	default com.selnotia.ss.Formula translate(com.selnotia.ss.CopyContext context) {
		return cloneFor(context);
	}

	/**
	 * The area of the formula's lone reference on its sheet, or null when the formula is not a
	 * single reference.
	 */
	@Override
	default com.selnotia.ss.RangeRef toReference() {
		CellRange2 area = new CellRange2(0, 0);
		if (!applyOffsets(area))
			return null;
		com.selnotia.ss.RangeRef reference = new com.selnotia.ss.RangeRef();
		reference.sheet = getSheet();
		reference.addArea(new com.selnotia.ss.CellRange(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol()));
		return reference;
	}

	/**
	 * Puts the area of the formula's lone reference into range; a formula that is not a single
	 * reference leaves range as it is.
	 */
	@Override
	default void fillRange(com.selnotia.ss.CellRange range) {
		CellRange2 area = new CellRange2(0, 0);
		if (applyOffsets(area))
			range.set(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol());
	}

	default int getFirstRow() {
		return getX1();
	}

	default int getFirstCol() {
		return getX2();
	}

	default int getLastRow() {
		return getY1();
	}

	default int getLastCol() {
		return getY2();
	}
}
