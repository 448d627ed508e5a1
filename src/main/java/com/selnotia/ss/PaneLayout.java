package com.selnotia.ss;

import com.selnotia.border.Rect;
import com.selnotia.spreadsheet.PaneLayout.Axis;

/**
 * Layout of one pane of a sheet view: its pixel bounds, the part of it that is visible and the
 * cell edges along each axis.
 */
public class PaneLayout {

	private final Rect bounds = new Rect();

	private final Rect visibleBounds = new Rect();

	public final Axis columnAxis = new Axis(false);

	public final Axis rowAxis = new Axis(true);

	public PaneLayout() {
	}

	/**
	 * Copies the pane's bounds into the rectangle.
	 */
	public void getBounds(Rect out) {
		out.setTo(bounds);
	}

	public void setBounds(int left, int top, int right, int bottom) {
		bounds.setEdges(left, top, right, bottom);
	}

	public Rect getVisibleBounds() {
		return visibleBounds;
	}

	public void setVisibleBounds(int left, int top, int right, int bottom) {
		visibleBounds.setEdges(left, top, right, bottom);
	}

	/**
	 * Pixel bounds of a cell range, each end given as a cell and an offset into it in pixels.
	 * Ends are exclusive; an end outside the visible cells is kept at the pane edge.
	 */
	public void getCellBounds(int firstRow, short firstRowOffset, int firstCol, short firstColOffset, int lastRow, short lastRowOffset, int lastCol, short lastColOffset, Rect out) {
		out.setEdges(edge(columnAxis, firstCol, bounds.left, bounds.right) + firstColOffset,
				edge(rowAxis, firstRow, bounds.top, bounds.bottom) + firstRowOffset,
				edge(columnAxis, lastCol, bounds.left, bounds.right) + lastColOffset,
				edge(rowAxis, lastRow, bounds.top, bounds.bottom) + lastRowOffset);
	}

	/**
	 * Pixel start of the cell on the axis, kept inside the pane.
	 */
	private static int edge(Axis axis, int index, int low, int high) {
		return Math.max(low, Math.min(axis.startOf(index), high));
	}
}
