package com.selnotia.spreadsheet;

import com.selnotia.common.Rect;
import com.selnotia.ss.pivot.PivotTable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatContext;
import com.selnotia.util.SheetException;

/**
 * The window that shows a sheet, as the cell grid and the mouse tools see it: its panes, its cell
 * selection, the sheet and workbook it shows, and the repaints it is asked for. The window hands
 * it in; pane 3 is top-left, 1 top-right, 2 bottom-left and 0 bottom-right.
 */
public interface SheetContext
{
	Selection getSelection();

	BookHolder getBookHolder();

	Workbook getWorkbook();

	DrawingObject getDrawingObject();

	/**
	 * The pane at the index; the flags name the parts of its layout that the caller reads.
	 */
	PaneLayout getPane(int index, int flags);

	/**
	 * The pane under the point, or -1 outside the panes.
	 */
	int paneAt(int x, int y);

	/**
	 * The pane whose column header is under the point, or -1.
	 */
	int findColumn(int x, int y);

	boolean isPaneVisible(int index);

	/**
	 * Whether the pane can scroll to the position, or, for a null position, scroll at all.
	 */
	boolean canScrollPane(int index, CellPosition position, int flags);

	void activatePane(int index);

	void requestFocus();

	/**
	 * Selects the cells from the first to the last row and column.
	 *
	 * @param extend whether the range is added to the selection
	 */
	void selectRange(int firstRow, int firstCol, int lastRow, int lastCol, boolean extend) throws SheetException;

	void reportError(SheetException error);

	/**
	 * Repaints the cells from row1, col1 to row2, col2, with their cell contents and with their
	 * borders as asked.
	 */
	void repaintRange(int row1, int col1, int row2, int col2, boolean contents, boolean borders);

	/**
	 * Repaints the row headers from row1 to row2.
	 */
	void repaintRows(int row1, int row2);

	/**
	 * Repaints the column headers from col1 to col2.
	 */
	void repaintColumns(int col1, int col2);

	void repaintSelection();

	void repaintArea(CellRange2 area);

	void repaint(Rect rect);

	Rect createRect();

	/**
	 * Whether a pivot table of the sheet has the focus.
	 */
	boolean hasPivotFocus();

	PivotFocus getPivotFocus();

	Display getDisplay();

	Settings getSettings();

	Metrics getMetrics();

	Options getOptions();

	/**
	 * The workbook that the window shows.
	 */
	public interface Workbook
	{
		CopyInfo getCopyInfo();

		FormatContext getFormatContext();
	}

	/**
	 * The pivot table that has the focus.
	 */
	public interface PivotFocus
	{
		PivotTable getPivotTable();
	}

	/**
	 * The device the window draws on.
	 */
	public interface Display
	{
		/**
		 * Whether sizes are given in twips rather than in characters.
		 */
		boolean isTwipsMode();

		int getDpi();
	}

	/**
	 * The view settings of the window.
	 */
	public interface Settings
	{
		/**
		 * The zoom in percent.
		 */
		int getZoom();

		/**
		 * Whether the view draws at twice the size, so that column widths are halved.
		 */
		boolean isDoubleScale();
	}

	/**
	 * The font metrics of the window.
	 */
	public interface Metrics
	{
		/**
		 * The width of the standard character in pixels, at the settings' zoom.
		 */
		int getCharWidth(Settings settings);
	}

	/**
	 * The options of the window.
	 */
	public interface Options
	{
		/**
		 * Whether a drag shows an outline and applies the change when the mouse is released.
		 */
		boolean isOutlineDrag();
	}

	/**
	 * The cell selection of the window: its ranges, the ranges of the secondary selection, the
	 * active cell and the state the grid draws from.
	 */
	public static class Selection extends RangeList
	{
		private final RangeList secondaryRanges;

		private int activeRow;

		private int activeCol;

		private boolean active;

		private boolean marked;

		private boolean showGrid;

		private boolean showHeader;

		public Selection()
		{
			this(null);
		}

		public Selection(EngineContext context)
		{
			super(context);
			this.secondaryRanges = new RangeList(context);
		}

		public RangeList getSecondaryRanges()
		{
			return secondaryRanges;
		}

		public int getActiveRow()
		{
			return activeRow;
		}

		public int getActiveCol()
		{
			return activeCol;
		}

		public void setActiveCell(int row, int col)
		{
			this.activeRow = row;
			this.activeCol = col;
		}

		/**
		 * Whether the selection is shown; an inactive one is drawn from the last ranges.
		 */
		public boolean isActive()
		{
			return active;
		}

		public void setActive(boolean active)
		{
			this.active = active;
		}

		/**
		 * Whether the selection is marked for a copy or a move.
		 */
		public boolean isMarked()
		{
			return marked;
		}

		public void setMarked(boolean marked)
		{
			this.marked = marked;
		}

		public boolean isShowGrid()
		{
			return showGrid;
		}

		public void setShowGrid(boolean showGrid)
		{
			this.showGrid = showGrid;
		}

		public boolean isShowHeader()
		{
			return showHeader;
		}

		public void setShowHeader(boolean showHeader)
		{
			this.showHeader = showHeader;
		}
	}
}
