package com.selnotia.spreadsheet;

/**
 * The cells and offsets that a shape is anchored to, as they are saved, and whether the shape
 * moves and sizes with those cells.
 */
public class AnchorRecord {
	public int firstRow;
	public int firstColumn;
	public int lastRow;
	public int lastColumn;
	public short firstRowOffset;
	public short firstColumnOffset;
	public short lastRowOffset;
	public short lastColumnOffset;
	public boolean moveWithCells;
	public boolean sizeWithCells;
}
