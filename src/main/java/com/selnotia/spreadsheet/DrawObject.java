package com.selnotia.spreadsheet;

import com.selnotia.formula.RecalcEngine;

/**
 * A compiled formula as the sheet keeps it: for a cell, a defined name, a validation or a
 * chart. A shared or array formula covers a block of cells: x is its first corner (x1 the row, x2
 * the column) and y its last (y1 the row, y2 the column).
 */
public interface DrawObject {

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
