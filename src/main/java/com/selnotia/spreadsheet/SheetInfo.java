package com.selnotia.spreadsheet;

import com.selnotia.ss.Workbook;
import com.selnotia.style.FontFormat;
import com.selnotia.util.XlsException;

/**
 * The information on a sheet that the workbook keeps: for a window, the view and the selection of
 * its active sheet. The view members go to the active sheet's view in the window; the selection
 * members read and change the format of the active cell or of the selected cells.
 */
public class SheetInfo
{
	private final WorkSheet context;

	/** The display settings of the window that take 0, 1 or 2. */
	private short styleIndex;

	private short cellStyleIndex;

	private boolean styleVisible;

	protected SheetInfo()
	{
		this(null);
	}

	public SheetInfo(WorkSheet context)
	{
		this.context = context;
	}

	/**
	 * The view of the window's active sheet.
	 */
	public SheetViewInfo getView()
	{
		return context.getViewInfo().getActiveSheetInfo();
	}

	public void setZoom(int zoom)
	{
		getView().setZoom(zoom);
	}

	/**
	 * The first row the view shows (the top row of its top-left pane).
	 */
	public int getFirstRow()
	{
		return getView().getTopRow(3);
	}

	/**
	 * The first column the view shows (the left column of its top-left pane).
	 */
	public int getFirstCol()
	{
		return getView().getLeftColumn(3);
	}

	/**
	 * Whether the view shows the page break preview.
	 */
	public boolean isAutoFilterAll()
	{
		return getView().getViewType() == 1;
	}

	/**
	 * Whether the view shows the page layout view.
	 */
	public boolean isFrozen()
	{
		return getView().getViewType() == 2;
	}

	/**
	 * Sets the zoom of the page break preview; with current the view shows it, else a view
	 * showing it goes back to the normal view.
	 */
	public void setGridZoom(short zoom, boolean current)
	{
		SheetViewInfo view = getView();
		view.setNormalZoom(zoom, current);
		if (!current && view.getViewType() == 1)
			view.setViewType(0);
	}

	/**
	 * Shows or hides the gridlines; with current the view shows the page layout view, else a view
	 * showing it goes back to the normal view.
	 */
	public void setGridFlags(boolean gridlines, boolean current)
	{
		SheetViewInfo view = getView();
		view.setGridlinesShown(gridlines);
		if (current)
			view.setViewType(2);
		else if (view.getViewType() == 2)
			view.setViewType(0);
	}

	/**
	 * Takes the split or frozen panes off the view. True when the view had panes, so that its
	 * layout must be redone.
	 */
	public boolean needsReset()
	{
		SheetViewInfo view = getView();
		if (!view.hasPanes() && !view.isFrozen())
			return false;
		view.setFrozen(false);
		view.setFrozenNoSplit(false);
		view.setSplit(0, 0);
		view.setSplitPosition(0, 0);
		return true;
	}

	public short getStyleIndex()
	{
		return styleIndex;
	}

	public void setStyleSize(short size)
	{
		styleIndex = size;
	}

	public short getCellStyleIndex()
	{
		return cellStyleIndex;
	}

	public void setStyleColor(short colorIndex)
	{
		cellStyleIndex = colorIndex;
	}

	public boolean isStyleVisible()
	{
		return styleVisible;
	}

	public void setStyleVisible(boolean visible)
	{
		styleVisible = visible;
	}

	/**
	 * The index in the book's format table of the format of the selection: the format of the first
	 * cell of its first range on the active sheet.
	 */
	public int getSelectionStyleIndex()
	{
		return context.getWorkbook().xfTable.indexOf(getSelectionFormat());
	}

	public boolean isSelectionLocked()
	{
		return getSelectionFormat().locked;
	}

	public boolean isSelectionHidden()
	{
		return getSelectionFormat().flagLo;
	}

	public boolean isSelectionBold()
	{
		return getSelectionFont().bold;
	}

	public boolean isSelectionItalic()
	{
		return getSelectionFont().italic;
	}

	public void setSelectionLocked(boolean locked) throws XlsException
	{
		CellStyle style = new CellStyle(context.getWorkbook());
		style.setLocked(locked);
		style.applyTo(new SelectionHelper(context));
	}

	public void setSelectionHidden(boolean hidden) throws XlsException
	{
		CellStyle style = new CellStyle(context.getWorkbook());
		style.setHidden(hidden);
		style.applyTo(new SelectionHelper(context));
	}

	public void setSelectionBold(boolean bold) throws XlsException
	{
		CellStyle style = new CellStyle(context.getWorkbook());
		style.setFontBold(bold);
		style.applyTo(new SelectionHelper(context));
	}

	public void setSelectionItalic(boolean italic) throws XlsException
	{
		CellStyle style = new CellStyle(context.getWorkbook());
		style.setFontItalic(italic);
		style.applyTo(new SelectionHelper(context));
	}

	/**
	 * Turns word wrap on or off in the selected cells.
	 */
	public void setStyleWrap(boolean wrap) throws XlsException
	{
		CellStyle style = new CellStyle(context.getWorkbook());
		style.setWordWrap(wrap);
		style.applyTo(new SelectionHelper(context));
	}

	/**
	 * The format of the first cell of the first selected range on the active sheet: the cell's
	 * own format, else the format of its row or column, else the book's default.
	 */
	CellData getSelectionFormat()
	{
		SheetImpl sheet = context.getActiveSheet();
		CellRange2.ObjectList ranges = context.copySelection(null).getRanges();
		CellRange2 first = ranges.size() > 0 ? ranges.get(0) : null;
		int row = first != null ? first.getTop() : 0;
		int col = first != null ? first.getLeft() : 0;
		CellRecord cell = sheet.getCell(row, col);
		CellData format = cell != null ? cell.style : sheet.getStyleAt(row, col);
		return format != null ? format : sheet.workbook.getDefaultStyle();
	}

	private FontFormat getSelectionFont()
	{
		FontFormat font = getSelectionFormat().font;
		return font != null ? font : context.getWorkbook().getDefaultFont();
	}
}
