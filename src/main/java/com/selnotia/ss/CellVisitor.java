package com.selnotia.ss;

/**
 * Visits the working state of a cell; the state's value buffer holds the cell's value only during
 * the visit.
 */
public interface CellVisitor {

	void visit(SheetCellState state);
}
