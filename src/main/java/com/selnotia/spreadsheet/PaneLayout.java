package com.selnotia.spreadsheet;

import com.selnotia.style.IntRect;

/**
 * Layout of one pane of a sheet view: its pixel bounds and, per axis, the visible cells with
 * their pixel edges, the header and the outline gutter. The cell code names the axes columns and
 * rows; they are the same objects as columnAxis and rowAxis.
 */
public class PaneLayout {

	public final IntRect bounds = new IntRect();

	public final Axis columnAxis = new Axis(false);

	public final Axis rowAxis = new Axis(true);

	public final Axis columns = columnAxis;

	public final Axis rows = rowAxis;

	/**
	 * The layout of the column header and of the row header, in pixels, as the window laid them
	 * out.
	 */
	public LineLayout colLayout;

	public LineLayout rowLayout;

	private boolean valid;

	/**
	 * The pivot selections made in the pane, saved as the ranges of a selection controller; null
	 * while the pane has none.
	 */
	private com.selnotia.ss.pivot.SheetPivotItems pivotItems;

	public com.selnotia.ss.pivot.SheetPivotItems getPivotItems() {
		return pivotItems;
	}

	/**
	 * Marks the layout as out of date; the view lays the pane out again before it is used.
	 */
	public void refresh() {
		valid = false;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid() {
		valid = true;
	}

	/**
	 * Puts the cell under the point into hit; -1 stands for a point before the cells of an axis.
	 */
	public void hitTest(int x, int y, CellRef hit, boolean clampX, boolean clampY) {
		hit.set(rowAxis.indexAt(y, clampY), columnAxis.indexAt(x, clampX));
	}

	/**
	 * Moves the position to the cell under the point on the tracked axes, keeping it inside the
	 * cells of the pane.
	 */
	public void trackPosition(int x, int y, CellPosition position, boolean trackRow, boolean trackColumn) {
		if (trackRow)
			rowAxis.locate(y, position, true);
		if (trackColumn)
			columnAxis.locate(x, position, true);
	}

	/**
	 * One axis of a pane. start and end are the pixels where the cells shown begin and end, and
	 * limit the pixel the pane ends at; the cells shown run from the first visible one, edges
	 * holding the pixel end of each, and lastIndex is the last cell there is.
	 */
	public static class Axis {

		private final boolean vertical;

		public int start;

		public int end;

		public int limit;

		public int first;

		public int lastIndex;

		public int headerEdge;

		public int cellStart;

		public int outlineStart;

		public int outlineEnd;

		/**
		 * The rows or columns of the sheet shown, which tell the hidden ones; null for none.
		 */
		public RowIndex sizes;

		private int[] edges = new int[0];

		private int count;

		public Axis(boolean vertical) {
			this.vertical = vertical;
		}

		public boolean isVertical() {
			return vertical;
		}

		/**
		 * Sets the pixel ends of the visible cells; end is that of the last of them.
		 */
		public void setEdges(int[] edges, int count) {
			this.edges = edges;
			this.count = count;
			this.end = count > 0 ? edges[count - 1] : cellStart;
		}

		public int getFirstVisible() {
			return first;
		}

		/**
		 * The last cell shown, even in part.
		 */
		public int getLastVisible() {
			return first + Math.max(count - 1, 0);
		}

		public void scrollTo(int index) {
			first = Math.max(0, Math.min(index, lastIndex));
		}

		/**
		 * The target index kept inside the axis; from is where the move started. A hidden target
		 * moves on away from from to the next shown index; from where none is left.
		 */
		public int adjust(int from, int to) {
			if (to < 0)
				return 0;
			int index = to > lastIndex ? Math.max(from, Math.min(to, lastIndex)) : to;
			int step = index < from ? -1 : 1;
			while (sizes != null && index != from && sizes.findRun(index).isHidden())
				index = index + step < 0 || index + step > lastIndex ? from : index + step;
			return index;
		}

		/**
		 * The cell at the pixel: -1 before the cells, or with clamp the first cell; past the last
		 * visible cell -1, or with clamp the last one.
		 */
		public int indexAt(int pixel, boolean clamp) {
			if (pixel < cellStart)
				return clamp ? first : -1;
			for (int i = 0; i < count; i++) {
				if (pixel < edges[i])
					return first + i;
			}
			return clamp && count > 0 ? first + count - 1 : -1;
		}

		/**
		 * Pixel start of the cell: the cell start for cells up to the first visible one, the end
		 * of the last visible cell for cells after it.
		 */
		public int startOf(int index) {
			int i = index - first;
			if (i <= 0 || count == 0)
				return cellStart;
			return edges[Math.min(i, count) - 1];
		}

		/**
		 * Puts the cell at the pixel into the position's row or column.
		 *
		 * @return false when the pixel is not over a cell and clamp is off
		 */
		public boolean locate(int pixel, CellPosition position, boolean clamp) {
			int index = indexAt(pixel, clamp);
			if (index < 0)
				return false;
			if (vertical)
				position.setRow(index);
			else
				position.setColumn(index);
			return true;
		}
	}
}
