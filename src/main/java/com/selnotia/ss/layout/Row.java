package com.selnotia.ss.layout;

import com.selnotia.util.CopyInfo;

import java.util.ArrayList;

/**
 * The entry that a row collection keeps for one column of its sheet range: where the entry
 * stands on the sheet and whether it is marked.
 */
public class Row
{
	/**
	 * The entries of a row collection, in column order.
	 */
	public static class RowList
	{
		private final ArrayList<Row> rows = new ArrayList<>();

		public int size()
		{
			return rows.size();
		}

		public Row get(int index)
		{
			return rows.get(index);
		}

		public int indexOf(Row row)
		{
			return rows.indexOf(row);
		}

		public void add(Object row)
		{
			rows.add((Row) row);
		}

		public void insert(Row row, int index)
		{
			rows.add(index, row);
		}

		public void clear()
		{
			rows.clear();
		}

		/**
		 * Makes this list hold the entries of the other list.
		 */
		public void copy(RowList other, CopyInfo state)
		{
			rows.clear();
			rows.addAll(other.rows);
		}
	}

	private final RowCollection owner;
	private int row;
	private int col;
	private boolean marked;

	public Row(RowCollection owner)
	{
		this.owner = owner;
	}

	/**
	 * Places the entry at the row and column of the sheet.
	 */
	public void setPosition(int row, int col)
	{
		this.row = row;
		this.col = col;
	}

	public void setFlag(boolean marked)
	{
		this.marked = marked;
	}
}
