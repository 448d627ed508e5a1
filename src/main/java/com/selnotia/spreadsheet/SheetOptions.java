package com.selnotia.spreadsheet;

/**
 * How a picture behaves on its sheet: whether it is locked with the sheet's protection, is
 * printed, keeps its aspect ratio and moves and sizes with the cells under it.
 */
public class SheetOptions {

	public boolean locked = true;

	public boolean printable = true;

	public boolean lockAspectRatio = true;

	public boolean moveWithCells = true;

	public boolean sizeWithCells;
}
