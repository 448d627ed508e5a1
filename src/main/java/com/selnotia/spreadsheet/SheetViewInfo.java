package com.selnotia.spreadsheet;

import com.selnotia.style.Point;
import com.selnotia.util.CopyInfo;

/**
 * The view of a sheet in one workbook view: the sheet view's panes, split, zoom and display
 * switches, and the selection of each of the four panes. A sheet keeps one for each view of its
 * workbook; the one of the default view is the sheet's own.
 */
public class SheetViewInfo extends SheetView
{
	private final SheetImpl sheet;

	private final WorkbookViewInfo workbookView;

	private final PaneSelection[] selections = new PaneSelection[4];

	/** The zoom of the page break preview and of the page layout view, in percent. */
	private short normalZoom;

	private short pageZoom;

	/** 0 for the normal view, 1 for the page break preview, 2 for the page layout view. */
	private int viewType;

	/** The level of the view as the binary sheet stores it (record 141). */
	private int level;

	public SheetViewInfo(SheetImpl sheet, WorkbookViewInfo workbookView)
	{
		this.sheet = sheet;
		this.workbookView = workbookView;
		for (int i = 0; i < selections.length; i++)
			selections[i] = new PaneSelection();
	}

	public SheetImpl getOwnerSheet()
	{
		return sheet;
	}

	public WorkbookViewInfo getWorkbookView()
	{
		return workbookView;
	}

	/**
	 * The selection of pane index (3 top-left, 1 top-right, 2 bottom-left, 0 bottom-right).
	 */
	public PaneSelection getPaneSelection(int index)
	{
		return selections[index];
	}

	/**
	 * @param notify whether the workbook counts the change
	 */
	public void setSelected(boolean selected, boolean notify)
	{
		if (isSelected() == selected)
			return;
		setSelected(selected);
		if (notify)
			sheet.workbook.setModified(true);
	}

	/**
	 * Takes the sheet out of the group of selected sheets.
	 */
	public void ungroup()
	{
		setSelected(false, true);
	}

	/**
	 * Takes the selections of the panes of other, and the selection it shows with its active cell.
	 */
	public void copySelectionFrom(SheetViewInfo other)
	{
		for (int i = 0; i < selections.length; i++)
			selections[i].copyFrom(other.selections[i]);
		getDisplayOptions().copy(other.getDisplayOptions(), null);
	}

	/**
	 * Takes the settings and selections of other, the view of another workbook view.
	 */
	public void inheritFrom(SheetViewInfo other)
	{
		copyFrom(other);
		copySelectionFrom(other);
	}

	/**
	 * Takes the settings, selections and the selected state of other.
	 */
	public void assign(SheetViewInfo other)
	{
		inheritFrom(other);
		setSelected(other.isSelected());
	}

	/**
	 * Takes the state of other in a copy of its sheet.
	 */
	public void copy(SheetViewInfo other, CopyInfo copyInfo)
	{
		assign(other);
	}

	/**
	 * A view of the copied sheet for the same workbook view with the state of this one.
	 */
	public SheetViewInfo clone(CopyInfo copyInfo)
	{
		SheetImpl target = copyInfo instanceof CopyContext && ((CopyContext) copyInfo).getTargetSheet() != null
				? ((CopyContext) copyInfo).getTargetSheet() : sheet;
		SheetViewInfo copy = new SheetViewInfo(target, workbookView);
		copy.assign(this);
		return copy;
	}

	/**
	 * Applies the display switches of a binary sheet view (the flags of its view record, bit 0x2
	 * on) and the first row and column it shows.
	 */
	public void applySplit(boolean showFormulas, boolean showGrid, boolean showHeadings, boolean protectedWindow,
			boolean showZeros, boolean defaultGridColor, boolean rightToLeft, boolean showOutline, boolean showRuler,
			boolean selected, int topRow, int leftColumn, Object listener)
	{
		setShowFormulas(showFormulas);
		setGridlinesShown(showGrid);
		setHeadingsShown(showHeadings);
		setShowZeros(showZeros);
		setRightToLeft(rightToLeft);
		if (outlineBar != null)
			outlineBar.getOptions().setOutlineVisible(showOutline);
		setSelected(selected);
		setTopRow(3, topRow);
		setLeftColumn(3, leftColumn);
	}

	/**
	 * Applies a pane record: frozen panes split after a count of rows and columns from the first
	 * ones the top-left pane shows, other panes at a position; the first visible row and column of
	 * the bottom-right pane (and of the pane beside it that scrolls with it), and the active pane.
	 */
	public void applyPaneSplit(boolean frozen, boolean frozenNoSplit, int x, int y, int topRow, int leftColumn,
			int activePane)
	{
		setFrozen(frozen);
		setFrozenNoSplit(frozenNoSplit);
		if (frozen)
			setSplit(y > 0 ? getTopRow(3) + y : 0, x > 0 ? getLeftColumn(3) + x : 0);
		else
			setSplitPosition(x, y);
		setTopRow(0, topRow);
		setLeftColumn(0, leftColumn);
		setActivePane(activePane);
		updateFreeze();
		// a frozen view read scrolled keeps its bottom and right panes where the file has them
		if (frozen && topRow > getSplitRow()) {
			setTopRow(0, topRow);
			setTopRow(2, topRow);
		}
		if (frozen && leftColumn > getSplitColumn()) {
			setLeftColumn(0, leftColumn);
			setLeftColumn(1, leftColumn);
		}
	}

	/**
	 * Where the panes of a split that is not frozen part, in twips from the first column and row
	 * shown: the position a file gave, or for a split set at a column and row, where they start.
	 */
	public Point getSplitPosition()
	{
		Point split = new Point(getSplitX(), getSplitY());
		if (split.x == 0 && getSplitColumn() > 0)
			split.x = (int) Math.round(sheet.colInfo.offset(getSplitColumn(), (short) 0)
					- sheet.colInfo.offset(getLeftColumn(3), (short) 0));
		if (split.y == 0 && getSplitRow() > 0)
			split.y = (int) Math.round(sheet.rowInfo.offset(getSplitRow(), (short) 0)
					- sheet.rowInfo.offset(getTopRow(3), (short) 0));
		return split;
	}

	/**
	 * @param current whether the page break preview is the view shown
	 */
	public void setNormalZoom(short zoom, boolean current)
	{
		normalZoom = zoom;
		if (current)
			viewType = 1;
	}

	/**
	 * @param current whether the page layout view is the view shown
	 */
	public void setPageZoom(short zoom, boolean current)
	{
		pageZoom = zoom;
		if (current)
			viewType = 2;
	}

	public short getNormalZoom()
	{
		return normalZoom;
	}

	public short getPageZoom()
	{
		return pageZoom;
	}

	public int getViewType()
	{
		return viewType;
	}

	public void setViewType(int viewType)
	{
		this.viewType = viewType;
	}

	/**
	 * The row after the last used row of the sheet: page breaks are shown before it.
	 */
	public int getPrintRowLimit()
	{
		return sheet.getLastRow() + 1;
	}

	/**
	 * The column after the last used column of the sheet: page breaks are shown before it.
	 */
	public int getPrintColumnLimit()
	{
		return sheet.getLastCol() + 1;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	/**
	 * Back to the settings of a new view, with no selection in any pane.
	 */
	public void reset()
	{
		copyFrom(new SheetView());
		setSelected(false);
		for (PaneSelection selection : selections)
			selection.clear();
	}
}
