/*
 * Contract for a record with a kind and size that loads from and saves to a cell value and writes
 * its text.
 */
package com.selnotia.spreadsheet;

public interface Record {
	boolean applyTo(com.selnotia.util.CharBuffer d) throws com.selnotia.util.XlsException;
	
	short getKind();
	
	int getSize();
	
	void loadFrom(int nPos, com.selnotia.util.CellValue cell);
	
	void appendTo(int nRef, com.selnotia.util.UnicodeBlocks blocks, com.selnotia.util.TextBuffer tb);
	
	void saveTo(com.selnotia.util.CellValue cell);
}
