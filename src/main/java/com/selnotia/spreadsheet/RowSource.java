package com.selnotia.spreadsheet;

public interface RowSource {
	/**
	 * Returns the row for the given index.
	 */
	public CellRow getRow(int index);

	/**
	 * the total number of rows
	 */
	public int getCount();
}
