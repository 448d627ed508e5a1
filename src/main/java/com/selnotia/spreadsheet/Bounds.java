package com.selnotia.spreadsheet;

import com.selnotia.style.GridIndex;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

import java.util.ArrayList;

/**
 * Rectangular cell range: first and last row and column, both inclusive. Top, left, bottom and
 * right are the same four bounds; x is the column and y the row. An end of -1 is open, as for a
 * whole row or column, and makes the range unbounded. A range can be filed in a grid index.
 */
public class Bounds extends AbstractValue {

	protected int firstRow;

	protected int firstCol;

	protected int lastRow;

	protected int lastCol;

	private transient GridIndex index;

	public Bounds() {
	}

	/**
	 * Single cell.
	 */
	public Bounds(int row, int col) {
		this(row, col, row, col);
	}

	public Bounds(int firstRow, int firstCol, int lastRow, int lastCol) {
		set(firstRow, firstCol, lastRow, lastCol);
	}

	public Bounds(CellRef2 cell) {
		this(cell.getRow(), cell.getCol());
	}

	public Bounds(Bounds other) {
		set(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
	}

	protected Bounds(Bounds other, CopyInfo copyInfo) {
		super(other, copyInfo);
		set(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new Bounds(this, copyInfo);
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		Bounds other = (Bounds) source;
		set(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
	}

	/**
	 * Orders ranges by first row, first column, last row and last column; 0 for the same cells.
	 */
	@Override
	public int compare(Const source, CopyInfo copyInfo) {
		Bounds other = (Bounds) source;
		if (firstRow != other.firstRow)
			return firstRow < other.firstRow ? -1 : 1;
		if (firstCol != other.firstCol)
			return firstCol < other.firstCol ? -1 : 1;
		if (lastRow != other.lastRow)
			return lastRow < other.lastRow ? -1 : 1;
		if (lastCol != other.lastCol)
			return lastCol < other.lastCol ? -1 : 1;
		return 0;
	}

	public void set(int firstRow, int firstCol, int lastRow, int lastCol) {
		this.firstRow = firstRow;
		this.firstCol = firstCol;
		this.lastRow = lastRow;
		this.lastCol = lastCol;
	}

	public void set(Bounds other) {
		set(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
	}

	public void setBounds(int firstRow, int firstCol, int lastRow, int lastCol) {
		set(firstRow, firstCol, lastRow, lastCol);
	}

	public void reshape(int firstRow, int firstCol, int lastRow, int lastCol) {
		set(firstRow, firstCol, lastRow, lastCol);
	}

	public void setCell(int row, int col) {
		set(row, col, row, col);
	}

	public void assign(Bounds other) {
		set(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
	}

	/**
	 * Takes the bounds of the range given.
	 */
	public void adjust(Bounds prev) {
		assign(prev);
	}

	/**
	 * Moves the range by the given rows and columns, as a shift or a copy offsets its objects;
	 * its size stays.
	 */
	public void moveTo(int row, int col) {
		set(firstRow + row, firstCol + col, lastRow + row, lastCol + col);
	}

	public int getFirstRow() {
		return firstRow;
	}

	public int getFirstCol() {
		return firstCol;
	}

	public int getFirstColumn() {
		return firstCol;
	}

	public int getLastRow() {
		return lastRow;
	}

	public int getLastCol() {
		return lastCol;
	}

	public void setFirstRow(int row) {
		firstRow = row;
	}

	public void setFirstCol(int col) {
		firstCol = col;
	}

	public void setLastRow(int row) {
		lastRow = row;
	}

	public void setLastCol(int col) {
		lastCol = col;
	}

	public int getTop() {
		return firstRow;
	}

	public int getLeft() {
		return firstCol;
	}

	public int getBottom() {
		return lastRow;
	}

	public int getRight() {
		return lastCol;
	}

	public int getX1() {
		return firstCol;
	}

	public int getY1() {
		return firstRow;
	}

	public int getX2() {
		return lastCol;
	}

	public int getY2() {
		return lastRow;
	}

	/**
	 * True when an end is open.
	 */
	public boolean isUnbounded() {
		return firstRow < 0 || firstCol < 0 || lastRow < 0 || lastCol < 0;
	}

	public boolean intersects(int firstRow, int firstCol, int lastRow, int lastCol) {
		return firstRow <= this.lastRow && lastRow >= this.firstRow && firstCol <= this.lastCol && lastCol >= this.firstCol;
	}

	public boolean intersects(Bounds other) {
		return intersects(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
	}

	public boolean contains(Bounds other) {
		return other.firstRow >= firstRow && other.lastRow <= lastRow && other.firstCol >= firstCol && other.lastCol <= lastCol;
	}

	public boolean contains(int row, int col) {
		return row >= firstRow && row <= lastRow && col >= firstCol && col <= lastCol;
	}

	public boolean contains(int firstRow, int firstCol, int lastRow, int lastCol) {
		return firstRow >= this.firstRow && lastRow <= this.lastRow && firstCol >= this.firstCol && lastCol <= this.lastCol;
	}

	/**
	 * Called when the range is filed in an index.
	 */
	public void addedTo(GridIndex index) {
		this.index = index;
	}

	/**
	 * Called when the range leaves an index.
	 */
	public void removedFrom(GridIndex index) {
		if (this.index == index)
			this.index = null;
	}

	public GridIndex getIndex() {
		return index;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Bounds))
			return false;
		Bounds b = (Bounds) other;
		return firstRow == b.firstRow && firstCol == b.firstCol && lastRow == b.lastRow && lastCol == b.lastCol;
	}

	@Override
	public int hashCode() {
		return ((firstRow * 31 + firstCol) * 31 + lastRow) * 31 + lastCol;
	}

	/**
	 * List of ranges; items() is the backing array, valid up to size().
	 */
	public static class RangeList {

		private Bounds[] items = new Bounds[4];

		private int size;

		public void add(Bounds range) {
			if (size == items.length) {
				Bounds[] grown = new Bounds[size * 2];
				System.arraycopy(items, 0, grown, 0, size);
				items = grown;
			}
			items[size++] = range;
		}

		public int size() {
			return size;
		}

		public Bounds get(int index) {
			return items[index];
		}

		public Bounds[] items() {
			return items;
		}

		public void clear() {
			java.util.Arrays.fill(items, 0, size, null);
			size = 0;
		}
	}

	/**
	 * List of ranges or of the objects placed on them.
	 */
	public static class ObjectList {

		private final ArrayList<Object> items = new ArrayList<Object>();

		public void append(Object item) {
			items.add(item);
		}

		public void add(Object item) {
			items.add(item);
		}

		/**
		 * Whether the very item is listed.
		 */
		public boolean contains(Object item) {
			return indexOf(item) >= 0;
		}

		/**
		 * The position of the very item, or -1.
		 */
		public int indexOf(Object item) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i) == item)
					return i;
			}
			return -1;
		}

		/**
		 * Removes the very item, if listed.
		 */
		public void remove(Object item) {
			int i = indexOf(item);
			if (i >= 0)
				items.remove(i);
		}

		public java.util.Iterator<Object> rangeIterator() {
			return items.iterator();
		}

		public int count() {
			return items.size();
		}

		public int size() {
			return items.size();
		}

		public Object getAt(int index) {
			return items.get(index);
		}

		public Object get(int index) {
			return items.get(index);
		}

		public void clear() {
			items.clear();
		}
	}
}
