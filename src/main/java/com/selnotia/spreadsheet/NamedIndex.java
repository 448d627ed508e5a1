/*
 * Declares access to a positioned, sized element with row, column, width, height and text, plus
 * lookup of an index by name; the text and lookup calls may throw SpreadsheetException.
 */
package com.selnotia.spreadsheet;

public interface NamedIndex {
	public int getRow();

	public int getColumn();

	public String getText() throws com.selnotia.util.SpreadsheetException;

	public int getWidth();

	public int getHeight();

	public int indexOf(String indexName) throws com.selnotia.util.SpreadsheetException;
}
