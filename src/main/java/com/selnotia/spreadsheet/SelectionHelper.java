package com.selnotia.spreadsheet;

import com.selnotia.util.FormatOptions;
import com.selnotia.util.XlsException;

/**
 * Makes an edit on every sheet selected in a window: the sheets grouped in its view and the
 * active sheet, each once. reset and next walk the same sheets one at a time; sheet is the sheet
 * reached and index its number in the book.
 */
public class SelectionHelper {

	private final WorkSheet context;

	private SheetImpl[] sheets;

	private int position;

	public SheetImpl sheet;

	public int index;

	public SelectionHelper(WorkSheet context) {
		this.context = context;
		reset();
	}

	/**
	 * Takes the sheets selected now and goes back before the first of them.
	 */
	public void reset() {
		sheets = context.copySelection(null).getSelectedSheets();
		position = 0;
		sheet = null;
		index = -1;
	}

	/**
	 * The selection of the window as it stands now: its ranges and its selected sheets.
	 */
	public Dimension2 getSelection() {
		return context.copySelection(null);
	}

	/**
	 * The active sheet of the window.
	 */
	public SheetImpl getActiveSheet() {
		return context.getActiveSheet();
	}

	/**
	 * Moves to the next selected sheet; false once every sheet was reached.
	 */
	public boolean next() {
		if (position >= sheets.length)
			return false;
		sheet = sheets[position++];
		index = sheet.getSheetNumber();
		return true;
	}

	/**
	 * Clears the cells of the range on each sheet, as SheetImpl.clear does on one.
	 */
	public void applyStyle(int row1, int col1, int row2, int col2, boolean deleteRows, short flags, short clearType,
			boolean rangeShift) throws XlsException {
		reset();
		while (next())
			sheet.clear(row1, col1, row2, col2, deleteRows, flags, clearType, rangeShift);
	}

	/**
	 * Copies the source range to the destination range within each sheet, as a copy between the
	 * sheets of two books does from its source sheet.
	 */
	public void copyRange(CellRange2 source, CellRange2 destination, short copyType, boolean adjust, short types)
			throws XlsException {
		reset();
		while (next())
			sheet.copyRange(source, sheet, destination, null, copyType, adjust, types, false);
	}

	/**
	 * Checks the cell on each selected sheet with the flags of an entry, as
	 * SelectionController.applyToSheets does: 11 refuses a locked cell and a cell of an array
	 * formula that reaches beyond it. Nothing is changed before every sheet passed.
	 */
	private void checkEntry(int row, int col) throws XlsException {
		reset();
		while (next())
			sheet.checkLocked(row, col, row, col, (short) 11);
		reset();
	}

	/**
	 * Refuses the action with SheetIsProtected when a selected sheet is protected and its flag does
	 * not allow it. Nothing is changed before every sheet passed.
	 */
	private void checkAllowed(int flag) throws XlsException {
		reset();
		while (next())
			sheet.checkAllowed(flag);
		reset();
	}

	public void setCellNumber(int row, int col, double value) throws XlsException {
		checkEntry(row, col);
		while (next())
			sheet.setNumber(row, col, value);
	}

	public void setCellText(int row, int col, String text) throws XlsException {
		checkEntry(row, col);
		while (next())
			sheet.setText(row, col, text);
	}

	/**
	 * Writes the text, read with the options, to the cell of each sheet; isFormula as
	 * SheetImpl.setCellText takes it.
	 */
	public void setFormula(int row, int col, boolean isFormula, String formula, FormatOptions options)
			throws XlsException {
		checkEntry(row, col);
		while (next())
			sheet.setCellText(row, col, isFormula, formula, options);
	}

	public void setColumnHidden(int col1, int col2, boolean hidden) throws XlsException {
		checkAllowed(com.selnotia.WorkBook.sheetProtectionAllowFormatColumns);
		while (next())
			sheet.setColHidden(col1, col2, hidden);
	}

	public void setColWidth(int col1, int col2, int width, boolean updateBook) throws XlsException {
		checkAllowed(com.selnotia.WorkBook.sheetProtectionAllowFormatColumns);
		while (next())
			sheet.setColWidth(col1, col2, width, updateBook);
	}

	public void setRowHidden(int row1, int row2, boolean hidden) throws XlsException {
		checkAllowed(com.selnotia.WorkBook.sheetProtectionAllowFormatRows);
		while (next())
			sheet.setRowsHidden(row1, row2, hidden);
	}

	/**
	 * Sets the height of the rows on each sheet, through the row sizes that
	 * SheetImpl.setColWidthRange keeps.
	 */
	public void setRowHeight(int row1, int row2, int height, boolean updateBook, boolean refresh)
			throws XlsException {
		checkAllowed(com.selnotia.WorkBook.sheetProtectionAllowFormatRows);
		while (next())
			sheet.setColWidthRange(row1, row2, height, updateBook, refresh);
	}

	/**
	 * Inserts cells over the range on each sheet. The low bits of action are the shift of
	 * WorkBook.insertRange (1 cells right, 2 cells down, 3 whole rows, 4 whole columns); bits 0x10
	 * and 0x20 go on to the shift as its format and border flags. Formulas are adjusted.
	 */
	public void setStyle(int row1, int col1, int row2, int col2, short action) throws XlsException {
		reset();
		while (next())
			shift(sheet, row1, col1, row2, col2, action & 0x0F, true, true, action & 0x30);
	}

	/**
	 * Deletes the cells of the range on each sheet, the cells after them moving in; action as
	 * WorkBook.deleteRange gives it (the shifts of setStyle).
	 */
	public void applyStyleFlag(int row1, int col1, int row2, int col2, short action, boolean adjustFormulas)
			throws XlsException {
		reset();
		while (next())
			shift(sheet, row1, col1, row2, col2, action & 0x0F, false, adjustFormulas, 0);
	}

	/**
	 * Clears everything in the selected ranges of each selected sheet, as WorkBook.clearRange does
	 * for one range.
	 */
	public void clear() throws XlsException {
		CellRange2.ObjectList ranges = getSelection().getRanges();
		reset();
		while (next()) {
			for (int i = 0; i < ranges.size(); i++) {
				CellRange2 range = ranges.get(i);
				sheet.clear(range.getTop(), range.getLeft(), range.getBottom(), range.getRight(), false, (short) 6,
						(short) 7, true);
			}
		}
	}

	/**
	 * Deletes the selected ranges of each selected sheet: whole rows and whole columns as such,
	 * other ranges with the cells below moving up.
	 */
	public void delete() throws XlsException {
		CellRange2.ObjectList ranges = getSelection().getRanges();
		reset();
		while (next()) {
			for (int i = ranges.size() - 1; i >= 0; i--) {
				CellRange2 range = ranges.get(i);
				int direction = range.isWholeRows() ? 3 : range.isWholeColumns() ? 4 : 2;
				shift(sheet, range.getTop(), range.getLeft(), range.getBottom(), range.getRight(), direction, false,
						true, 0);
			}
		}
	}

	/**
	 * Selects the sheet at index in the window; notify tells whether the book counts the change.
	 */
	public void selectSheet(int index, boolean notify) {
		context.getViewInfo().setSheetSelected(index, true, notify);
	}

	/**
	 * Moves the cells next to the range by its size: with insert they move away and the range is
	 * left empty, else the range is taken out and they move in. direction 1 and 4 move columns (4
	 * whole ones), 2 and 3 rows (3 whole ones).
	 */
	private static void shift(SheetImpl sheet, int row1, int col1, int row2, int col2, int direction,
			boolean insert, boolean adjustFormulas, int flags) throws XlsException {
		int top = direction == 4 ? 0 : row1;
		int bottom = direction == 4 ? 1048575 : row2;
		int left = direction == 3 ? 0 : col1;
		int right = direction == 3 ? 16383 : col2;
		int rowShift = 0;
		int colShift = 0;
		if (direction == 1 || direction == 4) {
			int count = col2 - col1 + 1;
			colShift = insert ? count : -count;
			left = insert ? col1 : col2 + 1;
			right = insert ? 16383 - count : 16383;
		} else {
			int count = row2 - row1 + 1;
			rowShift = insert ? count : -count;
			top = insert ? row1 : row2 + 1;
			bottom = insert ? 1048575 - count : 1048575;
		}
		// Whole rows and columns are inserted and deleted only as the sheet's protection allows.
		if (direction == 3)
			sheet.checkAllowed(insert ? com.selnotia.WorkBook.sheetProtectionAllowInsertRows
					: com.selnotia.WorkBook.sheetProtectionAllowDeleteRows);
		else if (direction == 4)
			sheet.checkAllowed(insert ? com.selnotia.WorkBook.sheetProtectionAllowInsertColumns
					: com.selnotia.WorkBook.sheetProtectionAllowDeleteColumns);
		// An array formula that the moving cells would cut is refused before anything moves.
		sheet.checkLocked(top, left, bottom, right, (short) 2);
		sheet.setEditState(top, left, bottom, right, rowShift, colShift, insert, !insert, adjustFormulas, false, flags);
		sheet.commitEdit();
	}

	/**
	 * Turns the protection of each sheet on or off.
	 */
	public void setLocked(boolean locked) {
		reset();
		while (next())
			sheet.setEnableProtection(locked);
	}
}
