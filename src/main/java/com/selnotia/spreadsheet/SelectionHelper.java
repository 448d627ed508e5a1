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

	public void setCellNumber(int row, int col, double value) throws XlsException {
		reset();
		while (next())
			sheet.setNumber(row, col, value);
	}

	public void setCellText(int row, int col, String text) throws XlsException {
		reset();
		while (next())
			sheet.setText(row, col, text);
	}

	/**
	 * Writes the text, read with the options, to the cell of each sheet; isFormula as
	 * SheetImpl.setCellText takes it.
	 */
	public void setFormula(int row, int col, boolean isFormula, String formula, FormatOptions options)
			throws XlsException {
		reset();
		while (next())
			sheet.setCellText(row, col, isFormula, formula, options);
	}

	public void setColumnHidden(int col1, int col2, boolean hidden) throws XlsException {
		reset();
		while (next())
			sheet.setColHidden(col1, col2, hidden);
	}

	public void setColWidth(int col1, int col2, int width, boolean updateBook) throws XlsException {
		reset();
		while (next())
			sheet.setColWidth(col1, col2, width, updateBook);
	}

	public void setRowHidden(int row1, int row2, boolean hidden) throws XlsException {
		reset();
		while (next())
			sheet.setRowsHidden(row1, row2, hidden);
	}

	/**
	 * Sets the height of the rows on each sheet, through the row sizes that
	 * SheetImpl.setColWidthRange keeps.
	 */
	public void setRowHeight(int row1, int row2, int height, boolean updateBook, boolean refresh)
			throws XlsException {
		reset();
		while (next())
			sheet.setColWidthRange(row1, row2, height, updateBook, refresh);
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
