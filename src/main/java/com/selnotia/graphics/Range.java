package com.selnotia.graphics;

/**
 * An area on a sheet, given either as a block of cells, by its first and last row and column,
 * or as a rectangle on the screen or page, by its left, top, right and bottom edges.
 */
public class Range
{
	public int firstRow;
	public int firstCol;
	public int lastRow;
	public int lastCol;

	public int left;
	public int top;
	public int right;
	public int bottom;

	public Range()
	{
	}

	public int getLastRow()
	{
		return lastRow;
	}

	public int getLastCol()
	{
		return lastCol;
	}

	public void set(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Widens the rectangle by dx on the left and on the right, and by dy at the top and at the
	 * bottom.
	 */
	public void grow(int dx, int dy)
	{
		left -= dx;
		right += dx;
		top -= dy;
		bottom += dy;
	}

	public int width()
	{
		return right - left;
	}

	public int height()
	{
		return bottom - top;
	}
}
