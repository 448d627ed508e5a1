package com.selnotia.spreadsheet;

import com.selnotia.util.IndexSlot;

public class TextHolder extends IndexSlot
{
	public String text;
	public short[] data;
	public int size;

	public int startRow;
	public int endRow;
	public String label = "";
	/** The book and the sheet of a reference entry. */
	public int bookIndex;
	public int sheetIndex;
	/**
	 * Starts with empty text and a 16-slot buffer, none of it used.
	 */
	TextHolder()
	{
		text = "";
		data = new short[16];
		size = 0;
	}
}
