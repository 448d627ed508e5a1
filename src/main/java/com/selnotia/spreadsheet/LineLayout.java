package com.selnotia.spreadsheet;

/**
 * The layout of the header of a pane along one axis: the pixel span of the header and, for each
 * visible row or column, its index and its pixel start and size. The window lays it out.
 */
public abstract class LineLayout
{
	/**
	 * The pixel start and end of the header.
	 */
	public int start;

	public int end;

	/**
	 * The number of visible rows or columns, and the index of the last of them.
	 */
	public int count;

	public int lastIndex;

	public Item[] items = new Item[0];

	/**
	 * Whether the row or column at the index is shown, that is, not hidden.
	 */
	public abstract boolean isShown(int index);

	/**
	 * One visible row or column.
	 */
	public static class Item
	{
		public int index;

		public int pos;

		public int size;

		public int getSize()
		{
			return size;
		}
	}
}
