package com.selnotia.ss;

import com.selnotia.AwtRenderContext;
import com.selnotia.BaseComponent;
import com.selnotia.SpreadsheetView;
import com.selnotia.ViewPeer;
import com.selnotia.border.Graphics2;
import com.selnotia.layout.SheetSource;
import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.CellSelection;
import com.selnotia.spreadsheet.PaneLayout;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.ViewOptions;
import com.selnotia.style.RenderContext;
import com.selnotia.ui.Pane;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.XlsException;
import com.selnotia.view.HostView;

import java.awt.Color;
import java.awt.Graphics;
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
	 * room for becomes the last. With repaint the component is painted again.
	 */
	public void scrollToCell(int row, int col, boolean repaint)
	{
		PaneLayout layout = new PaneLayout();
		layoutPane(layout);
		int rows = Math.max(1, layout.rows.getLastVisible() - layout.rows.first);
		int cols = Math.max(1, layout.columns.getLastVisible() - layout.columns.first);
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
	 * workbook's engine locked.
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
		Workbook workbook = getWorkbook();
		AwtRenderContext renderer = new AwtRenderContext();
		renderer.init(peer.getOwner(), g, null, true, workbook.getContext());
		renderer.setBaseSize(SCREEN_RESOLUTION, SCREEN_RESOLUTION);
		// The cells are read under the engine lock, so a calculation under way ends first.
		workbook.getContext().lock();
		try
		{
			getSheetView().getModel().printRange(renderer, x, y, width, height, firstRow, firstCol, new int[1], new int[1], 0, 0, 0,
					0, true, false, gridLines, zoom, false, false, false);
		}
		catch (XlsException e)
		{
			throw new UndeclaredThrowableException(e);
		}
		finally
		{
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
	 * Shows the sheet of the workbook at the index.
	 */
	public void showSheet(int index)
	{
		getSheetView().setActivePage(index);
		repaint();
	}

	/**
	 * Makes the cell the first one shown, at the top left of the view.
	 */
	public void scrollTo(int row, int col)
	{
		firstRow = Math.max(0, Math.min(row, CellRange3.MAX_ROW));
		firstCol = Math.max(0, Math.min(col, CellRange3.MAX_COL));
		repaint();
	}

	/**
	 * Lays out the pane that paint draws in the component: its bounds, the edge after the headings
	 * and, along each axis, the pixel end of every cell shown from the first row and column on.
	 */
	public void layoutPane(PaneLayout layout)
	{
		BaseComponent owner = peer.getOwner();
		int width = owner != null ? owner.getWidth() : 0;
		int height = owner != null ? owner.getHeight() : 0;
		layout.bounds.left = 0;
		layout.bounds.top = 0;
		layout.bounds.right = width;
		layout.bounds.bottom = height;
		Rectangle cell = new Rectangle();
		getSheetView().computeBounds(0, 0, 0, 0, cell);
		layoutAxis(layout.columns, firstCol, cell.x, width, CellRange3.MAX_COL);
		layoutAxis(layout.rows, firstRow, cell.y, height, CellRange3.MAX_ROW);
		layout.columns.limit = width;
		layout.rows.limit = height;
		layout.setValid();
	}

	/**
	 * Lays out one axis from the first cell on, which starts at the pixel start, until the cells
	 * fill the size; the cells are measured as paint draws them.
	 */
	private void layoutAxis(PaneLayout.Axis axis, int first, int start, int size, int limit)
	{
		Rectangle cells = new Rectangle();
		int[] edges = new int[16];
		int count = 0;
		int edge = start;
		while (edge < size && first + count <= limit)
		{
			int last = first + count;
			if (axis.isVertical())
				getSheetView().computeBounds(last, firstCol, last, firstCol, cells);
			else
				getSheetView().computeBounds(firstRow, last, firstRow, last, cells);
			edge += axis.isVertical() ? cells.height : cells.width;
			if (count == edges.length)
				edges = java.util.Arrays.copyOf(edges, count * 2);
			edges[count++] = edge;
		}
		axis.first = first;
		axis.lastIndex = limit;
		axis.start = start;
		axis.headerEdge = start;
		axis.cellStart = start;
		axis.setEdges(edges, count);
	}

	// The view that the cell edit controller sees: the cell selection, one pane without frozen
	// rows or columns at zoom 100, and every edit allowed; cells are edited in an editor laid over
	// them.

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

	public boolean hasFrozenPanes()
	{
		return false;
	}

	public int getFrozenRows()
	{
		return 0;
	}

	public int getFrozenCols()
	{
		return 0;
	}

	public int getPaneIndex(int row, int col)
	{
		return PANE;
	}

	public double getScale()
	{
		return ZOOM / 100.0;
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

	/** The one pane of the view: pane 3, the top-left one. */
	public static final int PANE = 3;

	/** The zoom the component paints at, in percent. */
	public static final int ZOOM = 100;

	/** The resolution, in pixels per inch, that row heights are converted to the screen with. */
	private static final int SCREEN_RESOLUTION = 96;

	private com.selnotia.Book sheetView;

	private Range selection;

	/** The first row and column the view shows. */
	private int firstRow;
	private int firstCol;
}
