package com.selnotia.ss;

import com.selnotia.AwtRenderContext;
import com.selnotia.BaseComponent;
import com.selnotia.SpreadsheetView;
import com.selnotia.ViewPeer;
import com.selnotia.border.Graphics2;
import com.selnotia.layout.SheetSource;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.CellSelection;
import com.selnotia.spreadsheet.DisplayOptions;
import com.selnotia.spreadsheet.PaneLayout;
import com.selnotia.spreadsheet.RowIndex;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.SheetPainter;
import com.selnotia.spreadsheet.SheetView;
import com.selnotia.spreadsheet.SheetViewInfo;
import com.selnotia.spreadsheet.ViewOptions;
import com.selnotia.spreadsheet.WorkSheet;
import com.selnotia.style.IntRect;
import com.selnotia.style.RenderContext;
import com.selnotia.ui.Pane;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.XlsException;
import com.selnotia.view.HostView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;

/**
 * The view model of a sheet shown in the spreadsheet component: the sheet it shows, the peer
 * that shows it, the container that holds its sheets, and the listeners told of its changes. It is
 * the view that the component's cell edit controller sees: the cell selection and the edits the
 * component allows.
 */
public class SheetModel extends HostView implements SheetSource, ViewOptions
{
	private final SpreadsheetEngine sheet;
	private final ViewPeer peer;
	private final ArrayList<SpreadsheetView.ViewListener> listeners = new ArrayList<>();
	private SheetController controller;
	private int updateLocks;
	private boolean designMode;
	private boolean selectionLocked;
	private final SheetUpdater updater = new SheetUpdater(this);
	private final SheetViewState viewState = new SheetViewState();
	private Pane parentPane;
	private final CellSelection cellSelection = new CellSelection(this);

	public SheetModel(SpreadsheetEngine sheet, ViewPeer peer)
	{
		this.sheet = sheet;
		this.peer = peer;
	}

	@Override
	public void setController(SheetController controller)
	{
		super.setController(controller);
		this.controller = controller;
	}

	/**
	 * The container of the sheets, or null before the model is bound to one.
	 */
	public SheetController getContainer()
	{
		return controller;
	}

	public Sheet getSheet()
	{
		return sheet;
	}

	public Sheet getActiveSheet()
	{
		return getSheet();
	}

	public Workbook getWorkbook()
	{
		return getSheet().getWorkbook();
	}

	/**
	 * What brings the sheets shown by the model up to date.
	 */
	public SheetUpdater getUpdater()
	{
		return updater;
	}

	/**
	 * The state of the panes of the view: caption width, rows, split and frozen state.
	 */
	public SheetViewState getViewState()
	{
		return viewState;
	}

	/**
	 * The component the model is shown in, whose size is the client area of the view; null
	 * before the peer has one.
	 */
	public BaseComponent getClientArea()
	{
		return peer.getOwner();
	}

	/**
	 * A renderer over the graphics of the component the model is shown in; null while the
	 * component has no graphics.
	 */
	public RenderContext getRenderContext()
	{
		BaseComponent owner = peer.getOwner();
		Graphics g = owner != null ? owner.getGraphics() : null;
		if (g == null)
			return null;
		AwtRenderContext context = new AwtRenderContext();
		context.init(owner, g, null, false, getFormatEnv());
		return context;
	}

	/**
	 * The view whose layout the panes of the model follow: the model itself, which holds the
	 * selection.
	 */
	public SheetModel getLayoutHost()
	{
		return this;
	}

	/**
	 * The pane that the panes of the model are children of.
	 */
	public Pane getParentPane()
	{
		return parentPane;
	}

	public void setParentPane(Pane parentPane)
	{
		this.parentPane = parentPane;
	}

	public void addListener(SpreadsheetView.ViewListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(SpreadsheetView.ViewListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Holds back the updates of the view until as many unlockUpdates calls follow.
	 */
	public void lockUpdates()
	{
		updateLocks++;
	}

	public void unlockUpdates()
	{
		if (updateLocks > 0)
			updateLocks--;
	}

	public boolean isDesignMode()
	{
		return designMode;
	}

	public void setDesignMode(boolean designMode)
	{
		this.designMode = designMode;
	}

	public boolean isSelectionLocked()
	{
		return selectionLocked;
	}

	public void setSelectionLocked(boolean selectionLocked)
	{
		this.selectionLocked = selectionLocked;
	}

	/**
	 * The listeners, in the order they were added.
	 */
	public SpreadsheetView.ViewListener[] getListeners()
	{
		return listeners.toArray(new SpreadsheetView.ViewListener[0]);
	}

	/**
	 * The range of cells that is selected, or null before a cell is selected.
	 */
	public Range getSelection()
	{
		return selection;
	}

	/**
	 * Selects the range and repaints the component that shows it.
	 */
	public void select(Range range)
	{
		selection = range;
		cellSelection.activeCell.setRow(range.getFirstRow());
		cellSelection.activeCell.setColumn(range.getFirstCol());
		cellSelection.setExtent(range.getLastRow(), range.getLastCol());
		getSheetView().getModel().getSelection().setArea(range.getFirstRow(), range.getFirstCol(), range.getLastRow(),
				range.getLastCol(), range.getFirstRow(), range.getFirstCol(), range.getFirstRow(), range.getFirstCol());
		repaint();
	}

	/**
	 * Repaints the component that shows the model.
	 */
	public void repaint()
	{
		if (peer.getOwner() != null)
			peer.getOwner().repaint();
	}

	/**
	 * Scrolls the view so that the cell at row and col is shown: a cell above or left of the
	 * first cell shown becomes the first, one below or right of the last cell the component has
	 * room for becomes the last. The rows and columns of frozen panes are always shown, and so are
	 * those of a pane above or left of a split that shows the cell (see getPaneIndex); the others
	 * scroll in the pane that the keys move in (see getScrollPane). With repaint the component is
	 * painted again.
	 */
	public void scrollToCell(int row, int col, boolean repaint)
	{
		PaneLayout layout = new PaneLayout();
		layoutPane(getScrollPane(), layout);
		int rows = Math.max(1, layout.rows.getLastVisible() - layout.rows.first);
		int cols = Math.max(1, layout.columns.getLastVisible() - layout.columns.first);
		int pane = getPaneIndex(row, col);
		if ((pane & 1) != 0 && getPaneView().hasRowSplit())
			row = firstRow;
		if ((pane & 2) != 0 && getPaneView().hasColumnSplit())
			col = firstCol;
		if (row < firstRow)
			firstRow = row;
		else if (row >= firstRow + rows)
			firstRow = row - rows + 1;
		if (col < firstCol)
			firstCol = col;
		else if (col >= firstCol + cols)
			firstCol = col - cols + 1;
		if (repaint)
			repaint();
	}

	/**
	 * Lays out the component that shows the model again and repaints it.
	 */
	public void relayout()
	{
		if (peer.getOwner() != null)
		{
			peer.getOwner().revalidate();
			peer.getOwner().repaint();
		}
	}

	@Override
	public FormatEnv getFormatEnv()
	{
		return sheet.getFormatEnv();
	}

	/**
	 * Readies the model for render. Each render lays the sheet out anew, so there
	 * is nothing to bring up to date.
	 */
	public void prepareRender()
	{
	}

	/**
	 * Renders the area scrX, scrY, scrW, scrH of the surface at zoom percent. The page
	 * arguments (printer resolution, mapping, page size, header, footer and page count) and the
	 * page breaks and group lines are not drawn here.
	 */
	public void render(Graphics2 g2, int scrX, int scrY, int scrW, int scrH, int zoom, int printerDpi, int[] mapping,
			int width, int height, int header, int footer, int total, boolean clip, boolean cells,
			boolean background, boolean gridLines, boolean headings, boolean pageBreak, boolean groupLines)
	{
		paint(g2, scrX, scrY, scrW, scrH, zoom, background, gridLines, headings);
	}

	/**
	 * Paints the active sheet of the workbook from the first cell shown (see scrollToCell) into the
	 * area x, y, width, height at zoom percent, through the worksheet view of the workbook: cells,
	 * their formats and, where asked, the grid lines, on a white background where asked, with the
	 * workbook's engine locked. The panes of the sheet's view are painted each as layoutPane lays
	 * it out, with a line where they part.
	 */
	@Override
	public void paint(Graphics2 g2, int x, int y, int width, int height, int zoom, boolean background,
			boolean gridLines, boolean headings)
	{
		Graphics g = g2.getGraphics();
		if (g == null || zoom <= 0)
			return;
		if (background)
		{
			g.setColor(Color.WHITE);
			g.fillRect(x, y, width, height);
		}
		SheetView panes = getPaneView();
		if (!panes.hasSplit())
		{
			// Frozen rows and columns are drawn before the scrolling ones, from the first row and
			// column of the top-left pane up to the split.
			boolean frozenRows = panes.isFrozen() && panes.hasRowSplit();
			boolean frozenCols = panes.isFrozen() && panes.hasColumnSplit();
			paintPane(g, x, y, width, height, firstRow, firstCol, frozenRows ? paneTopRow : 0,
					frozenRows ? panes.getSplitRow() - paneTopRow : 0, frozenCols ? paneLeftCol : 0,
					frozenCols ? panes.getSplitColumn() - paneLeftCol : 0, gridLines, zoom);
		}
		else
		{
			// Each pane draws from its first row and column as the whole view would, its headings
			// clipped away where another pane lies before it.
			PaneLayout layout = new PaneLayout();
			Point cellStart = getHeadingEdges();
			for (int pane = 3; pane >= 0; pane--)
			{
				if (!panes.hasPane(pane))
					continue;
				layoutPane(pane, layout);
				Graphics clipped = g.create();
				try
				{
					clipped.clipRect(layout.bounds.left, layout.bounds.top, layout.bounds.right - layout.bounds.left,
							layout.bounds.bottom - layout.bounds.top);
					int paneX = x + layout.columns.cellStart - cellStart.x;
					int paneY = y + layout.rows.cellStart - cellStart.y;
					paintPane(clipped, paneX, paneY, width - paneX, height - paneY, layout.rows.first,
							layout.columns.first, 0, 0, 0, 0, gridLines, zoom);
				}
				finally
				{
					clipped.dispose();
				}
			}
		}
		if (panes.hasPanes())
		{
			PaneLayout layout = new PaneLayout();
			layoutPane(getScrollPane(), layout);
			g.setColor(Color.DARK_GRAY);
			if (panes.hasColumnSplit())
				g.drawLine(layout.bounds.left, y, layout.bounds.left, y + height);
			if (panes.hasRowSplit())
				g.drawLine(x, layout.bounds.top, x + width, layout.bounds.top);
		}
	}

	/**
	 * Draws the cells from firstRow, firstCol on into the area, with the headings, through the
	 * worksheet view of the workbook with the workbook's engine locked; rowStart and rowEnd, colStart
	 * and colEnd give the first and the number of the rows and columns drawn before them, 0 for
	 * none.
	 */
	private void paintPane(Graphics g, int x, int y, int width, int height, int firstRow, int firstCol, int rowStart,
			int rowEnd, int colStart, int colEnd, boolean gridLines, int zoom)
	{
		Workbook workbook = getWorkbook();
		AwtRenderContext renderer = new AwtRenderContext();
		renderer.init(peer.getOwner(), g, null, true, workbook.getContext());
		renderer.setBaseSize(SCREEN_RESOLUTION, SCREEN_RESOLUTION);
		// printRange paints as the top-left pane, which leaves the active cell unfilled only while
		// it is the active pane of the sheet's view; every pane painted here is the active one.
		SheetView panes = getPaneView();
		int activePane = panes.getActivePane();
		// The cells are read under the engine lock, so a calculation under way ends first.
		workbook.getContext().lock();
		try
		{
			panes.setActivePane(3);
			getSheetView().getModel().printRange(renderer, x, y, width, height, firstRow, firstCol, new int[1], new int[1], rowStart,
					rowEnd, colStart, colEnd, true, false, gridLines, zoom, false, false, false);
		}
		catch (XlsException e)
		{
			throw new UndeclaredThrowableException(e);
		}
		finally
		{
			panes.setActivePane(activePane);
			workbook.getContext().unlock();
			renderer.release();
		}
	}

	/**
	 * The view of the workbook that paints its active sheet and holds its selection; made on first use.
	 */
	private com.selnotia.Book getSheetView()
	{
		if (sheetView == null)
			sheetView = new com.selnotia.Book(getWorkbook(), getWorkbook().getContext());
		return sheetView;
	}

	/**
	 * Whether the grid lines of the sheet shown are on.
	 */
	public boolean isGridLinesShown()
	{
		return getSheetView().getModel().getActiveView().isGridlinesShown();
	}

	/**
	 * Shows the cell selection in the view, as the cell edit controller left it, and repaints.
	 */
	public void showCellSelection()
	{
		int row = cellSelection.activeCell.getRow();
		int col = cellSelection.activeCell.getCol();
		int extentRow = cellSelection.getExtentRow();
		int extentCol = cellSelection.getExtentCol();
		selection = new Range(Math.min(row, extentRow), Math.min(col, extentCol), Math.max(row, extentRow),
				Math.max(col, extentCol));
		getSheetView().getModel().getSelection().setArea(selection.getFirstRow(), selection.getFirstCol(),
				selection.getLastRow(), selection.getLastCol(), row, col, row, col);
		repaint();
	}

	/**
	 * The sheet of the workbook that the view shows.
	 */
	public SheetImpl getShownSheet()
	{
		return getSheetView().getModel().getActiveSheet();
	}

	/**
	 * Shows the sheet of the workbook at the index as its view holds it (see showSheetView); the
	 * view of the sheet shown before keeps the first row and column it scrolled to.
	 */
	public void showSheet(int index)
	{
		SheetView panes = getPaneView();
		panes.setTopRow(panes.hasRowSplit() ? 0 : 3, firstRow);
		panes.setLeftColumn(panes.hasColumnSplit() ? 0 : 3, firstCol);
		getSheetView().setActivePage(index);
		showSheetView();
	}

	/**
	 * Takes the first row and column of the top-left pane from the view of the sheet shown, and
	 * keeps the first row and column that scroll after its frozen ones.
	 */
	private void takePanes()
	{
		paneTopRow = getPaneView().getTopRow(3);
		paneLeftCol = getPaneView().getLeftColumn(3);
		firstRow = Math.max(getScrollStart(true), firstRow);
		firstCol = Math.max(getScrollStart(false), firstCol);
	}

	/**
	 * Shows the sheet as its view holds it, as a file read gives it: the first row and column of
	 * the pane that scrolls, and the selection with its active cell.
	 */
	public void showSheetView()
	{
		SheetView panes = getPaneView();
		firstRow = panes.getTopRow(panes.hasRowSplit() ? 0 : 3);
		firstCol = panes.getLeftColumn(panes.hasColumnSplit() ? 0 : 3);
		takePanes();
		DisplayOptions shown = getSheetView().getModel().getSelection();
		int row = shown.getActiveCell().getRow();
		int col = shown.getActiveCell().getCol();
		cellSelection.activeCell.setRow(row);
		cellSelection.activeCell.setColumn(col);
		if (shown.size() > 0)
		{
			CellRange2 range = shown.get(0);
			cellSelection.setExtent(row == range.getFirstRow() ? range.getLastRow() : range.getFirstRow(),
					col == range.getFirstCol() ? range.getLastCol() : range.getFirstCol());
		}
		else
			cellSelection.setExtent(row, col);
		showCellSelection();
	}

	/**
	 * Makes the cell the first one shown, at the top left of the view.
	 */
	public void scrollTo(int row, int col)
	{
		firstRow = Math.max(getScrollStart(true), Math.min(row, CellRange3.MAX_ROW));
		firstCol = Math.max(getScrollStart(false), Math.min(col, CellRange3.MAX_COL));
		repaint();
	}

	/**
	 * The view of the shown sheet that holds its panes: where they part, whether they are frozen,
	 * the first row and column of the top-left pane, and the zoom.
	 */
	private SheetView getPaneView()
	{
		return getSheetView().getModel().getActiveView();
	}

	/**
	 * Whether the view of the shown sheet has the pane: 3 top-left, 1 top-right, 2 bottom-left and
	 * 0 bottom-right.
	 */
	public boolean hasPane(int pane)
	{
		return getPaneView().hasPane(pane);
	}

	/**
	 * The pane that scrolls as the keys move: the bottom-right one of the panes the view has.
	 */
	public int getScrollPane()
	{
		SheetView panes = getPaneView();
		return (panes.hasRowSplit() ? 0 : 1) | (panes.hasColumnSplit() ? 0 : 2);
	}

	/**
	 * The first row (vertical) or column the scrolling pane can show: the one after the frozen
	 * ones, else 0.
	 */
	private int getScrollStart(boolean vertical)
	{
		SheetView panes = getPaneView();
		if (!panes.isFrozen())
			return 0;
		if (vertical)
			return panes.hasRowSplit() ? panes.getSplitRow() : 0;
		return panes.hasColumnSplit() ? panes.getSplitColumn() : 0;
	}

	/**
	 * The pixels where the cells begin after the headings: start across, end down.
	 */
	private Point getHeadingEdges()
	{
		WorkSheet sheetView = getSheetView().getModel();
		// Laying the pane out writes the first row and column it shows back into the sheet's
		// view, which keeps those that it had.
		SheetView panes = sheetView.getActiveView();
		int top = panes.getTopRow(3);
		int left = panes.getLeftColumn(3);
		sheetView.getRangeRect(3, 0, 0, 0, 0, new IntRect());
		panes.setTopRow(3, top);
		panes.setLeftColumn(3, left);
		SheetPainter painter = sheetView.getPainter(3, 0);
		return new Point(painter.columnAxis.headerEnd, painter.rowAxis.headerEnd);
	}

	/**
	 * The pixel where the panes part along the axis, at a cell edge: after the frozen rows or
	 * columns, or where a split that is not frozen lies; 0 without a split.
	 */
	private int getSplitEdge(boolean vertical, int cellStart)
	{
		SheetView panes = getPaneView();
		if (vertical ? !panes.hasRowSplit() : !panes.hasColumnSplit())
			return 0;
		int first = vertical ? paneTopRow : paneLeftCol;
		int split;
		if (panes.isFrozen() || (vertical ? panes.getSplitY() : panes.getSplitX()) == 0)
			split = vertical ? panes.getSplitRow() : panes.getSplitColumn();
		else
		{
			com.selnotia.style.Point position = ((SheetViewInfo) panes).getSplitPosition();
			RowIndex sizes = vertical ? getShownSheet().rowInfo : getShownSheet().colInfo;
			double twips = vertical ? position.y : position.x;
			double base = sizes.offset(first, (short) 0);
			split = first;
			while ((sizes.offset(split, (short) 0) + sizes.offset(split + 1, (short) 0)) / 2 - base < twips)
				split++;
		}
		if (split <= first)
			return cellStart;
		Rectangle cells = new Rectangle();
		if (vertical)
			getSheetView().computeBounds(first, firstCol, split - 1, firstCol, cells);
		else
			getSheetView().computeBounds(firstRow, first, firstRow, split - 1, cells);
		return cellStart + (vertical ? cells.height : cells.width);
	}

	/**
	 * Lays out a pane of the view in the component: its bounds, the edge after the headings or the
	 * split before it and, along each axis, the pixel end of every cell shown from its first row
	 * and column on. The panes below and right of a split show the rows and columns from the first
	 * ones that scroll (see scrollTo); those above and left of it from the first row and column of
	 * the top-left pane, up to the split where the panes are frozen.
	 */
	public void layoutPane(int pane, PaneLayout layout)
	{
		BaseComponent owner = peer.getOwner();
		int width = owner != null ? owner.getWidth() : 0;
		int height = owner != null ? owner.getHeight() : 0;
		SheetView panes = getPaneView();
		Point headings = getHeadingEdges();
		int splitX = getSplitEdge(false, headings.x);
		int splitY = getSplitEdge(true, headings.y);
		boolean left = (pane & 2) != 0;
		boolean top = (pane & 1) != 0;
		layout.bounds.left = left ? 0 : splitX;
		layout.bounds.right = left && panes.hasColumnSplit() ? splitX : width;
		layout.bounds.top = top ? 0 : splitY;
		layout.bounds.bottom = top && panes.hasRowSplit() ? splitY : height;
		boolean frozen = panes.isFrozen();
		if (left && panes.hasColumnSplit())
			layoutAxis(layout.columns, paneLeftCol, headings.x, layout.bounds.right,
					frozen ? panes.getSplitColumn() - 1 : getShownSheet().colInfo.getMaxIndex());
		else
			layoutAxis(layout.columns, firstCol, left ? headings.x : splitX, layout.bounds.right, getShownSheet().colInfo.getMaxIndex());
		if (top && panes.hasRowSplit())
			layoutAxis(layout.rows, paneTopRow, headings.y, layout.bounds.bottom,
					frozen ? panes.getSplitRow() - 1 : getShownSheet().rowInfo.getMaxIndex());
		else
			layoutAxis(layout.rows, firstRow, top ? headings.y : splitY, layout.bounds.bottom, getShownSheet().rowInfo.getMaxIndex());
		layout.columns.limit = layout.bounds.right;
		layout.rows.limit = layout.bounds.bottom;
		layout.setValid();
	}

	/**
	 * Lays out one axis from the first cell on, which starts at the pixel start, until the cells
	 * fill the size or the last cell is laid out; the cells are measured as paint draws them.
	 */
	private void layoutAxis(PaneLayout.Axis axis, int first, int start, int size, int last)
	{
		Rectangle cells = new Rectangle();
		int[] edges = new int[16];
		int count = 0;
		int edge = start;
		while (edge < size && first + count <= last)
		{
			int index = first + count;
			if (axis.isVertical())
				getSheetView().computeBounds(index, firstCol, index, firstCol, cells);
			else
				getSheetView().computeBounds(firstRow, index, firstRow, index, cells);
			edge += axis.isVertical() ? cells.height : cells.width;
			if (count == edges.length)
				edges = java.util.Arrays.copyOf(edges, count * 2);
			edges[count++] = edge;
		}
		axis.first = first;
		axis.lastIndex = (axis.isVertical() ? getShownSheet().rowInfo : getShownSheet().colInfo).getMaxIndex();
		axis.sizes = axis.isVertical() ? getShownSheet().rowInfo : getShownSheet().colInfo;
		axis.start = start;
		axis.headerEdge = start;
		axis.cellStart = start;
		axis.setEdges(edges, count);
	}

	// The view that the cell edit controller sees: the cell selection, the panes of the sheet's
	// view at its zoom, and every edit allowed; cells are edited in an editor laid over them.

	public CellSelection getCellSelection()
	{
		return cellSelection;
	}

	public Object getSelectionOwner()
	{
		return getSheet();
	}

	public void setSelection(Object owner, CellSelection selection)
	{
		cellSelection.assign(selection, null);
	}

	/**
	 * Makes the pane the active one of the sheet's view, the one that takes the selection where
	 * the panes are split and not frozen (see getPaneIndex).
	 */
	public void setActivePane(int pane)
	{
		getPaneView().setActivePane(pane);
	}

	public boolean hasFrozenPanes()
	{
		return getPaneView().isFrozen() && getPaneView().hasPanes();
	}

	/**
	 * The first row after the frozen ones.
	 */
	public int getFrozenRows()
	{
		return getScrollStart(true);
	}

	/**
	 * The first column after the frozen ones.
	 */
	public int getFrozenCols()
	{
		return getScrollStart(false);
	}

	/**
	 * The pane that shows the cell: with frozen panes the one on the cell's side of the splits,
	 * else the active pane of the sheet's view where it shows the cell (the pane last pressed in),
	 * else the pane that scrolls.
	 */
	public int getPaneIndex(int row, int col)
	{
		if (!hasFrozenPanes())
		{
			int active = getPaneView().getActivePane();
			PaneLayout layout = new PaneLayout();
			if (hasPane(active))
				layoutPane(active, layout);
			return hasPane(active) && row >= layout.rows.first && row <= layout.rows.getLastVisible()
					&& col >= layout.columns.first && col <= layout.columns.getLastVisible() ? active : getScrollPane();
		}
		return (row < getScrollStart(true) || !getPaneView().hasRowSplit() ? 1 : 0)
				| (col < getScrollStart(false) || !getPaneView().hasColumnSplit() ? 2 : 0);
	}

	public double getScale()
	{
		return getZoom() / 100.0;
	}

	/**
	 * The zoom of the sheet shown, in percent, which the component paints and lays out at.
	 */
	public int getZoom()
	{
		return getSheetView().getModel().getZoom();
	}

	public int getMaxIndex()
	{
		return CellRange3.MAX_COL;
	}

	public int getFocusMode()
	{
		return 0;
	}

	public boolean allowsSelection()
	{
		return true;
	}

	public boolean allowsArrowKeys()
	{
		return true;
	}

	public boolean allowsDelete()
	{
		return true;
	}

	public boolean allowsFormulas()
	{
		return true;
	}

	public boolean allowsInCellEditing()
	{
		return true;
	}

	public boolean allowsObjectEditing()
	{
		return false;
	}

	public boolean isTabEnabled()
	{
		return true;
	}

	public boolean isAutoCompleteEnabled()
	{
		return false;
	}

	public boolean usesDropDowns()
	{
		return true;
	}

	public boolean showsLockedCellWarning()
	{
		return true;
	}

	/** The resolution, in pixels per inch, that row heights are converted to the screen with. */
	private static final int SCREEN_RESOLUTION = 96;

	private com.selnotia.Book sheetView;

	private Range selection;

	/** The first row and column the view shows, in the pane that scrolls. */
	private int firstRow;
	private int firstCol;

	/**
	 * The first row and column of the top-left pane where the view has panes, as the sheet's view
	 * gave them (see showSheetView): the painters of the sheet's view write the rows they draw back
	 * into it.
	 */
	private int paneTopRow;
	private int paneLeftCol;
}
