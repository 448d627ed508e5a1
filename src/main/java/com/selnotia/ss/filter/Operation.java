package com.selnotia.ss.filter;

import com.selnotia.util.XlsException;

/**
 * Something that takes the rows that a filter operation selects.
 */
public interface Operation {

	/**
	 * Takes the given rows for the given number of columns.
	 *
	 * @param columnIndex	the number of columns to fill
	 * @param rows		the rows selected
	 * @throws XlsException	if the rows cannot be taken
	 */
	void pasteRows(int columnIndex, int[] rows) throws XlsException;
}
