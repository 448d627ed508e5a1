package com.selnotia.spreadsheet;

import com.selnotia.graphics.Range;
import com.selnotia.input.InputController;
import com.selnotia.input.InputHost;
import com.selnotia.text.RichTextRuns;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.SheetException;

import java.awt.Component;
import java.util.concurrent.Future;

/**
 * The window that shows a workbook for editing, as its cell edit controller sees it: the book and
 * its active sheet, the panes with their layout and scroll position, the cell and sheet
 * selections, the entry bar and the overlays laid over the cells. The window hands it in; pane 3
 * is top-left, 1 top-right, 2 bottom-left and 0 bottom-right.
 */
public abstract class WorkbookView implements InputHost
{
	/**
	 * The workbook the window shows.
	 */
	public Sheet2 model;

	/**
	 * Whether the user edits the book in this window; a window that only shows it takes no edits.
	 */
	public boolean interactive = true;

	public Sheet2 getBookModel()
	{
		return model;
	}

	public abstract SheetDrawing getActiveWorksheet();

	public abstract void setActiveSheet(SheetDrawing sheet);

	/**
	 * The sheets selected in the window.
	 */
	public abstract SheetSelection getSheetSelection();

	public abstract int getSelectedSheetCount();

	/**
	 * The view of the active sheet, with its cell selection.
	 */
	public abstract ViewOptions getViewOptions();

	/**
	 * The selection that commands of the window work on.
	 */
	public abstract CellSelection getCurrentSelection();

	public abstract int getActiveRow();

	public abstract int getActiveCol();

	/**
	 * The controller that takes the input of the window.
	 */
	public abstract InputController getController();

	/**
	 * Whether the window is the active one of the application.
	 */
	public abstract boolean isActive();

	public abstract boolean hasInputFocus();

	public abstract void requestFocus();

	public abstract boolean isReadOnly();

	/**
	 * The work the window runs in the background, such as a recalculation; null when there is
	 * none.
	 */
	public abstract Future<?> getBackgroundTask();

	/**
	 * The bar that shows and takes the entry of the active cell.
	 */
	public abstract EntryBar getEntryBar();

	/**
	 * Makes the edit the one that the window shows; null when no edit runs.
	 */
	public abstract void setEditTarget(EditSession session);

	/**
	 * Gets the window ready for an edit of the active cell.
	 */
	public abstract void prepareEditing();

	/**
	 * Tells the window that its cell selection changed.
	 */
	public abstract void selectionChanged();

	/**
	 * Selects the range from the first to the last row and column, with the active cell and the
	 * extent cell of the selection.
	 *
	 * @param keepAnchor whether the anchor of the selection stays where it is
	 * @return whether the window changed the selection itself
	 */
	public abstract boolean select(int firstRow, int firstCol, int lastRow, int lastCol, int activeRow, int activeCol,
			int extentRow, int extentCol, boolean keepAnchor);

	public abstract int getActivePane();

	public abstract boolean hasPane(int pane);

	/**
	 * Makes the pane the active one.
	 *
	 * @param focus whether the pane takes the focus too
	 */
	public abstract void activatePane(int pane, boolean focus);

	/**
	 * The pane under the point, or -1 outside the panes.
	 */
	public abstract int paneAt(int x, int y);

	/**
	 * The layout of the pane; the flags name the parts of it that the caller reads.
	 */
	public abstract PaneLayout getPaneLayout(int pane, int flags);

	/**
	 * The layout of the row headers and of the column headers.
	 */
	public abstract LineLayout getRowHeaders();

	public abstract LineLayout getColumnHeaders();

	/**
	 * Puts the pixel bounds of the cells from the first to the last row and column, in the active
	 * pane, into the range's left, top, right and bottom.
	 *
	 * @return 1 when the cells are visible
	 */
	public abstract int getCellBounds(int firstRow, int firstCol, int lastRow, int lastCol, Range bounds);

	public abstract int getFirstVisibleRow();

	public abstract int getFirstVisibleColumn();

	public abstract void scrollToRow(int row);

	public abstract void scrollToColumn(int col);

	/**
	 * Scrolls the pane so that the cell is shown.
	 */
	public abstract void scrollIntoView(int pane, int row, int col);

	/**
	 * Scrolls the active pane.
	 *
	 * @param vertical whether the rows scroll, rather than the columns
	 * @param toEdge whether the pane scrolls to the edge of the sheet
	 * @param direction 0 forward and 1 back by a line, 2 forward and 3 back by a page
	 * @param amount the number of lines or pages; 0 for one
	 * @param update whether the window is repainted at once
	 */
	public abstract void scrollBy(boolean vertical, boolean toEdge, int direction, int amount, boolean update);

	/**
	 * Lays the component over the cells.
	 *
	 * @param focusable whether the component may take the focus
	 * @param layer the layer of the overlay; higher layers lie over lower ones
	 */
	public abstract void addOverlay(Component component, boolean focusable, int layer);

	public abstract void removeOverlay(Component component, boolean repaint);

	/**
	 * Asks the user a question; the texts are message keys and the buttons are 12 for yes and
	 * no.
	 *
	 * @return the answer: 4 for yes
	 */
	public abstract int confirm(String message, String caption, short buttons);

	public abstract void reportError(SheetException error);

	/**
	 * Changes between beginUpdate and endUpdate are painted once, at the end.
	 */
	public abstract void beginUpdate();

	public abstract void endUpdate();

	/**
	 * Paints what changed, at once.
	 */
	public abstract void flushRepaint();

	/**
	 * Asks for the window to be brought up to date when it is idle.
	 */
	public abstract void scheduleUpdate();

	/**
	 * The bar of the window that shows the entry of the active cell, its text as the user writes
	 * it, and that puts an edited entry into the cell.
	 */
	public interface EntryBar
	{
		String getText() throws SheetException;

		/**
		 * Puts the text into the active cell, with the font runs of the text if any.
		 *
		 * @return flags of what changed; 0x10 when the cell is to drop its own font runs
		 */
		int applyText(MutableCharBuffer text, RichTextRuns runs) throws SheetException;
	}
}
