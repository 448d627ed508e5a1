package com.selnotia.ss.view;

import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.border.Bounds;
import com.selnotia.border.Rect;
import com.selnotia.ss.PaneLayout;
import com.selnotia.ss.WindowInfo;
import com.selnotia.util.SharedItem;

/**
 * View of a sheet in one window: whether the sheet is selected there, the selected range with
 * its active cell, and the pane layout that cell bounds are measured with.
 */
public class SheetView extends com.selnotia.util.SharedBase implements SharedItem {

	private final SheetImpl sheet;

	private WindowInfo window;

	private boolean selected;

	private int activeRow;

	private int activeCol;

	private int firstRow;

	private int firstCol;

	private int lastRow;

	private int lastCol;

	private final PaneLayout layout = new PaneLayout();

	private int changeCount;

	public SheetView(SheetImpl sheet) {
		this.sheet = sheet;
	}

	public SheetImpl getSheet() {
		return sheet;
	}

	public WindowInfo getWindow() {
		return window;
	}

	public void setWindow(WindowInfo window) {
		this.window = window;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * @param notify count the change, so listeners of the view see it
	 */
	public void setSelected(boolean selected, boolean notify) {
		if (this.selected == selected)
			return;
		this.selected = selected;
		if (notify)
			changeCount++;
	}

	public int getChangeCount() {
		return changeCount;
	}

	public int getActiveRow() {
		return activeRow;
	}

	public int getActiveCol() {
		return activeCol;
	}

	/**
	 * Selects the range with the active cell in it.
	 */
	public void select(int firstRow, int firstCol, int lastRow, int lastCol, int activeRow, int activeCol) {
		this.firstRow = firstRow;
		this.firstCol = firstCol;
		this.lastRow = lastRow;
		this.lastCol = lastCol;
		this.activeRow = activeRow;
		this.activeCol = activeCol;
	}

	/**
	 * The selection shrinks to the active cell.
	 */
	public void resetSelection() {
		select(activeRow, activeCol, activeRow, activeCol, activeRow, activeCol);
	}

	/**
	 * Takes the selected range and the active cell of the other view.
	 */
	public void syncWith(SheetView other) {
		select(other.firstRow, other.firstCol, other.lastRow, other.lastCol, other.activeRow, other.activeCol);
	}

	public PaneLayout getLayout() {
		return layout;
	}

	/**
	 * Pixel bounds of a cell range in the view's layout, each end given as a cell and an offset
	 * into it; the edges go into x1, y1, x2 and y2 of the bounds.
	 */
	public void computeBounds(int firstRow, short firstRowOffset, int firstCol, short firstColOffset, int lastRow, short lastRowOffset, int lastCol, short lastColOffset, Bounds out) {
		Rect rect = new Rect();
		layout.getCellBounds(firstRow, firstRowOffset, firstCol, firstColOffset, lastRow, lastRowOffset, lastCol, lastColOffset, rect);
		out.set(rect.left, rect.top, rect.right, rect.bottom);
	}
}
