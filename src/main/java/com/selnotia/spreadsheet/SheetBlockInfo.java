package com.selnotia.spreadsheet;

/**
 * The extension block that follows some records of the binary sheet: its cell ranges, the
 * formulas added with it and a text.
 */
public class SheetBlockInfo {
	/** The ranges of the block's metadata. */
	public CellRange2[] rangesA;
	/** The ranges the record applies to. */
	public CellRange2[] rangesB;
	/** The formulas added with the record. */
	public DrawObject[] shapes;
	public String text;
}
