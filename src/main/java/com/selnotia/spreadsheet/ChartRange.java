package com.selnotia.spreadsheet;

/**
 * The result of evaluating a formula: a value, or a reference to cells of a sheet.
 */
public interface ChartRange {

	/**
	 * Sets range to the cells that the result refers to; false when it refers to none.
	 */
	boolean fillRange(CellRange2 range);

	/**
	 * The sheet of the cells that the result refers to, or null.
	 */
	SheetImpl getSheetFilter();
}
