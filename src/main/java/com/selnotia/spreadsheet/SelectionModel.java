package com.selnotia.spreadsheet;

/**
 * The cell selection of a sheet as a view and its mouse tools see it: a list of ranges, the active
 * range and cell in it, and the anchor, the cell a Shift extension or a drag starts from.
 * SelectionController is the implementation; SheetView holds one and passes its select calls on.
 */
public interface SelectionModel
{
	/**
	 * 1 while cells are selected, 0 while objects are.
	 */
	short getSelectionType();

	int getRangeCount();

	CellRange3 getRange(int index);

	/**
	 * Removes all ranges.
	 */
	void clear();

	/**
	 * Selects the one cell, or with extend the rectangle from the anchor to it in place of the
	 * active range.
	 */
	void select(int row, int col, boolean extend);

	/**
	 * Puts the range in place of the active range (or adds it when there is none) and sets the
	 * active cell and the anchor.
	 *
	 * @param last true when this is the final range of a gesture; it then becomes the only range
	 *             when others were left from before
	 */
	void selectRange(int firstRow, int firstCol, int lastRow, int lastCol, int activeRow, int activeCol,
			int anchorRow, int anchorCol, boolean last);

	/**
	 * Selects the whole sheet.
	 *
	 * @param keepActive false moves the active cell to the top-left cell
	 */
	void selectAll(boolean keepActive);

	/**
	 * Widens every range to whole columns.
	 */
	void selectColumns(boolean keepActive);

	/**
	 * Widens every range to whole rows.
	 */
	void selectRows(boolean keepActive);

	/**
	 * Makes the active range the rectangle from the anchor to the cell.
	 */
	void extendTo(int row, int col);

	/**
	 * Appends a copy of the range and makes it the active range.
	 */
	void addRange(CellRange3 range);

	void setActiveCell(int row, int col, int rangeIndex);

	int getActiveRangeIndex();

	/**
	 * The anchor cell. The object is the selection's own, so a tool moving it during a drag moves
	 * the anchor.
	 */
	CellPosition getAnchor();
}
