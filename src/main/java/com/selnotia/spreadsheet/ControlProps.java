package com.selnotia.spreadsheet;

/**
 * The client anchor of a form control in a VML drawing: the cells of its top-left and
 * bottom-right corners with the pixel offsets into them, and whether it moves and sizes with the
 * cells.
 */
public class ControlProps
{
	public boolean moveWithCells;

	public boolean sizeWithCells;

	public int firstCol;

	public int firstColOffset;

	public int firstRow;

	public int firstRowOffset;

	public int lastCol;

	public int lastColOffset;

	public int lastRow;

	public int lastRowOffset;
}
