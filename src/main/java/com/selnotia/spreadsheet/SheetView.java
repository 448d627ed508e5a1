package com.selnotia.spreadsheet;

import com.selnotia.style.Box;
import com.selnotia.style.IntRect;
import com.selnotia.style.Point;
import com.selnotia.view.ViewState;

/**
 * View of one sheet in a window: the four panes and their scroll positions, the split or freeze
 * between them, zoom, the display switches and the selection. Pane 3 is top-left, 1 top-right,
 * 2 bottom-left and 0 bottom-right.
 */
public class SheetView implements SheetPrintInfo {

	private static boolean autoFillMode;

	public SheetDrawing sheet;

	public ExtentTable rowExtents;

	public ExtentTable colExtents;

	public OutlineBar outlineBar;

	/**
	 * Bit 1 leaves room for the row outline gutter, bit 2 for the column gutter.
	 */
	public int outlineFlags;

	private final PaneLayout[] panes = new PaneLayout[4];

	private final int[] leftColumns = new int[4];

	private final int[] topRows = new int[4];

	private final IntRect bounds = new IntRect();

	private int activePane = 3;

	private int splitRow;

	private int splitColumn;

	private int splitX;

	private int splitY;

	private int leftOffset;

	private int topOffset;

	private boolean frozen;

	private boolean frozenNoSplit;

	private int zoom = 100;

	private boolean gridlinesShown = true;

	private boolean headingsShown = true;

	private boolean showZeros = true;

	private boolean rightToLeft;

	private boolean selected;

	private boolean showFormulas;

	private boolean unprotected = true;

	private boolean hyperlinkEnabled = true;

	private boolean focused;

	private int scrollDepth;

	private boolean scrollChanged;

	private boolean layoutValid;

	private Box parentBox;

	private ViewState state;

	private SelectionModel selection;

	private final DisplayOptions displayOptions = new DisplayOptions();

	private CellRecord activeCell;

	/** Scroll of a chart larger than the view, in pixels; -1 until it is placed. */
	private int scrollX = -1;

	private int scrollY = -1;

	/**
	 * Palette index of the cell area's background; 1 is white, the plain background that the
	 * painter leaves out when printing.
	 */
	private int fillColor = 1;

	/** Palette index of the area past the sheet's last row and column. */
	private int outsideColor = 65;

	public SheetView() {
		for (int i = 0; i < panes.length; i++)
			panes[i] = new PaneLayout();
	}

	public static boolean isAutoFillMode() {
		return autoFillMode;
	}

	public static void setAutoFillMode(boolean mode) {
		autoFillMode = mode;
	}

	/**
	 * Takes the panes' positions, the split, the freeze, the zoom and the display switches.
	 */
	public void copyFrom(SheetView other) {
		System.arraycopy(other.leftColumns, 0, leftColumns, 0, 4);
		System.arraycopy(other.topRows, 0, topRows, 0, 4);
		activePane = other.activePane;
		splitRow = other.splitRow;
		splitColumn = other.splitColumn;
		splitX = other.splitX;
		splitY = other.splitY;
		leftOffset = other.leftOffset;
		topOffset = other.topOffset;
		frozen = other.frozen;
		frozenNoSplit = other.frozenNoSplit;
		zoom = other.zoom;
		gridlinesShown = other.gridlinesShown;
		headingsShown = other.headingsShown;
		showZeros = other.showZeros;
		rightToLeft = other.rightToLeft;
		showFormulas = other.showFormulas;
		unprotected = other.unprotected;
		hyperlinkEnabled = other.hyperlinkEnabled;
		outlineFlags = other.outlineFlags;
		layoutValid = false;
	}

	public int getActivePane() {
		return activePane;
	}

	public void setActivePane(int pane) {
		activePane = pane;
	}

	public PaneLayout getPane(int index) {
		return panes[index];
	}

	/**
	 * The pane at the index; the flags name the parts of it that the caller reads.
	 */
	public PaneLayout getPane(int index, int flags) {
		return panes[index];
	}

	public void setPane(int index, PaneLayout pane) {
		panes[index] = pane;
	}

	public boolean hasPane(int index) {
		switch (index) {
		case 3:
			return true;
		case 1:
			return hasColumnSplit();
		case 2:
			return hasRowSplit();
		default:
			return hasColumnSplit() && hasRowSplit();
		}
	}

	public boolean hasPanes() {
		return hasRowSplit() || hasColumnSplit();
	}

	public boolean hasSplit() {
		return hasPanes() && !frozen && !frozenNoSplit;
	}

	public boolean hasRowSplit() {
		return splitRow > 0 || splitY > 0;
	}

	public boolean hasColumnSplit() {
		return splitColumn > 0 || splitX > 0;
	}

	public int getSplitRow() {
		return splitRow;
	}

	public int getSplitColumn() {
		return splitColumn;
	}

	/**
	 * Parts the panes at the row and column, in place of a position the view held.
	 */
	public void setSplit(int row, int column) {
		splitRow = row;
		splitColumn = column;
		splitX = 0;
		splitY = 0;
		layoutValid = false;
	}

	public int getSplitX() {
		return splitX;
	}

	public int getSplitY() {
		return splitY;
	}

	public void setSplitPosition(int x, int y) {
		splitX = x;
		splitY = y;
		layoutValid = false;
	}

	public Point getSplitPoint() {
		return new Point(splitX, splitY);
	}

	public int getLeftOffset() {
		return leftOffset;
	}

	public int getTopOffset() {
		return topOffset;
	}

	public void setOffsets(int left, int top) {
		leftOffset = left;
		topOffset = top;
	}

	public boolean isFrozen() {
		return frozen;
	}

	public void setFrozen(boolean frozen) {
		this.frozen = frozen;
		layoutValid = false;
	}

	public boolean isFrozenNoSplit() {
		return frozenNoSplit;
	}

	public void setFrozenNoSplit(boolean frozenNoSplit) {
		this.frozenNoSplit = frozenNoSplit;
	}

	/**
	 * Scrolls the bottom and right panes so that they start at the row and column where the panes
	 * part: the frozen ones, or those a split was set at.
	 */
	public void updateFreeze() {
		if (splitColumn > 0) {
			setLeftColumn(1, splitColumn);
			setLeftColumn(0, splitColumn);
		}
		if (splitRow > 0) {
			setTopRow(2, splitRow);
			setTopRow(0, splitRow);
		}
	}

	public int getLeftColumn(int pane) {
		return leftColumns[pane];
	}

	/**
	 * @return whether the column changed
	 */
	public boolean setLeftColumn(int pane, int column) {
		if (leftColumns[pane] == column)
			return false;
		leftColumns[pane] = column;
		scrollChanged = true;
		return true;
	}

	public int getTopRow(int pane) {
		return topRows[pane];
	}

	/**
	 * @return whether the row changed
	 */
	public boolean setTopRow(int pane, int row) {
		if (topRows[pane] == row)
			return false;
		topRows[pane] = row;
		scrollChanged = true;
		return true;
	}

	/**
	 * The first frozen column of the pane: with frozen panes, a right pane (bit 2) shows the
	 * frozen columns from the left column of the pane beside it.
	 */
	public int getColumnSplit(int pane) {
		return frozen && (pane & 2) != 0 && hasColumnSplit() ? leftColumns[pane & 1] : 0;
	}

	/**
	 * The first frozen row of the pane: with frozen panes, a lower pane (bit 1) shows the frozen
	 * rows from the top row of the pane above it.
	 */
	public int getRowSplit(int pane) {
		return frozen && (pane & 1) != 0 && hasRowSplit() ? topRows[pane & 2] : 0;
	}

	/**
	 * The number of frozen columns the pane shows before its scrolling columns.
	 */
	public int getFrozenColumns(int pane) {
		return frozen && (pane & 2) != 0 ? splitColumn : 0;
	}

	/**
	 * The number of frozen rows the pane shows before its scrolling rows.
	 */
	public int getFrozenRows(int pane) {
		return frozen && (pane & 1) != 0 ? splitRow : 0;
	}

	public boolean isPaneFrozen() {
		return frozen;
	}

	public int getScrollX() {
		return scrollX;
	}

	/**
	 * @param update whether the new scroll is to be shown
	 */
	public void setScrollX(int x, boolean update) {
		scrollX = x;
		if (update)
			scrollChanged = true;
	}

	public int getScrollY() {
		return scrollY;
	}

	public void setScrollY(int y) {
		scrollY = y;
	}

	/**
	 * Forgets the scroll, so that the chart is placed again.
	 */
	public void resetView() {
		scrollX = -1;
		scrollY = -1;
	}

	public int getFillColor() {
		return fillColor;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public int getOutsideColor() {
		return outsideColor;
	}

	public void setOutsideColor(int outsideColor) {
		this.outsideColor = outsideColor;
	}

	/**
	 * Whether the fill handle is shown at the selection's corner.
	 */
	public boolean isDragFillEnabled() {
		return autoFillMode;
	}

	public int getLeftColumnRightPane() {
		return leftColumns[1];
	}

	public int getTopRowBottomPane() {
		return topRows[2];
	}

	/**
	 * Scroll changes between beginScroll and endScroll are applied once, at the end.
	 */
	public void beginScroll() {
		scrollDepth++;
	}

	public void endScroll(boolean update) {
		if (scrollDepth > 0)
			scrollDepth--;
		if (scrollDepth == 0 && update)
			updateScroll();
	}

	/**
	 * Applies pending scroll changes unless a scroll is in progress.
	 */
	public void updateScroll() {
		if (scrollDepth > 0)
			return;
		if (scrollChanged) {
			scrollChanged = false;
			layoutValid = false;
		}
	}

	/**
	 * Marks the pane layout as current again.
	 */
	public void layoutChanged() {
		layoutValid = true;
	}

	public boolean isLayoutValid() {
		return layoutValid;
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
		layoutValid = false;
	}

	/**
	 * Zoom as a factor, 1 for 100%.
	 */
	public double getScale() {
		return zoom / 100.0;
	}

	public IntRect getBounds() {
		return bounds;
	}

	public boolean isGridlinesShown() {
		return gridlinesShown;
	}

	public void setGridlinesShown(boolean shown) {
		gridlinesShown = shown;
	}

	public boolean isHeadingsShown() {
		return headingsShown;
	}

	public void setHeadingsShown(boolean shown) {
		headingsShown = shown;
	}

	public boolean isGridlinesHidden() {
		return !gridlinesShown;
	}

	/**
	 * Row headings show in the left panes (3 and 2).
	 */
	public boolean isRowHeadingVisible(int pane) {
		return headingsShown && (pane & 2) != 0;
	}

	/**
	 * Column headings show in the top panes (3 and 1).
	 */
	public boolean isColumnHeadingVisible(int pane) {
		return headingsShown && (pane & 1) != 0;
	}

	/**
	 * Whether cells holding zero show it; when off they are drawn empty.
	 */
	public boolean isShowZeros() {
		return showZeros;
	}

	public void setShowZeros(boolean show) {
		showZeros = show;
	}

	public boolean isRightToLeft() {
		return rightToLeft;
	}

	public void setRightToLeft(boolean rightToLeft) {
		this.rightToLeft = rightToLeft;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isShowFormulas() {
		return showFormulas;
	}

	public void setShowFormulas(boolean show) {
		showFormulas = show;
	}

	public boolean isUnprotected() {
		return unprotected;
	}

	public void setUnprotected(boolean unprotected) {
		this.unprotected = unprotected;
	}

	public boolean isHyperlinkEnabled() {
		return hyperlinkEnabled;
	}

	public void setHyperlinkEnabled(boolean enabled) {
		hyperlinkEnabled = enabled;
	}

	public Box getParentBox() {
		return parentBox;
	}

	public void setParentBox(Box box) {
		parentBox = box;
	}

	public ViewState getState() {
		return state;
	}

	public void setState(ViewState state) {
		this.state = state;
	}

	public SelectionModel getSelection() {
		return selection;
	}

	/**
	 * The selected ranges with the active cell, as the worksheet reads and sets them.
	 */
	public DisplayOptions getDisplayOptions() {
		return displayOptions;
	}

	public void setSelection(SelectionModel selection) {
		this.selection = selection;
	}

	public CellRecord getActiveCell() {
		return activeCell;
	}

	public void setActiveCell(CellRecord cell) {
		activeCell = cell;
	}

	public void requestFocus() {
		focused = true;
	}

	public boolean hasFocus() {
		return focused;
	}

	/**
	 * Selects from the active cell to the given cell, or only that cell.
	 */
	public void select(int row, int col, boolean extend) {
		if (selection != null)
			selection.select(row, col, extend);
	}

	public void selectRange(int firstRow, int firstCol, int lastRow, int lastCol, int activeRow, int activeCol, int anchorRow, int anchorCol, boolean last) {
		if (selection != null)
			selection.selectRange(firstRow, firstCol, lastRow, lastCol, activeRow, activeCol, anchorRow, anchorCol, last);
	}

	/**
	 * Makes the pane active and puts its first visible cell into the position.
	 */
	public void initPosition(int pane, CellPosition position) {
		activePane = pane;
		PaneLayout p = panes[pane];
		if (p != null)
			p.trackPosition(p.columnAxis.cellStart, p.rowAxis.cellStart, position, true, true);
	}

	/**
	 * The pane under the point, or -1 outside the view.
	 */
	public int paneIndexAt(int x, int y) {
		if (x < bounds.left || x >= bounds.right || y < bounds.top || y >= bounds.bottom)
			return -1;
		return nearestPaneIndex(x, y);
	}

	/**
	 * The pane on the side of the splits where the point is, also for a point outside the view.
	 */
	public int nearestPaneIndex(int x, int y) {
		boolean right = hasColumnSplit() && x >= bounds.left + splitX;
		boolean below = hasRowSplit() && y >= bounds.top + splitY;
		if (right)
			return below ? 0 : 1;
		return below ? 2 : 3;
	}

	/**
	 * Outline bar at the edge of the view.
	 */
	public static class OutlineBar {

		public boolean dirty;

		private final Options options = new Options();

		private int repaints;

		public Options getOptions() {
			return options;
		}

		/**
		 * Brings the bar up to date with the outline; it is clean afterwards.
		 */
		public void update() {
			dirty = false;
		}

		public void repaint(boolean now) {
			repaints++;
			if (now)
				update();
		}

		public int getRepaintCount() {
			return repaints;
		}
	}

	/**
	 * Display options of an outline bar.
	 */
	public static class Options {

		private boolean outlineVisible = true;

		public boolean isOutlineVisible() {
			return outlineVisible;
		}

		public void setOutlineVisible(boolean visible) {
			outlineVisible = visible;
		}
	}
}
