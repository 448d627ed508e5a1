package com.selnotia.ss;

import com.selnotia.spreadsheet.CellPosition;
import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.PaneLayout;

/**
 * The view of a sheet as its mouse tools see it: its panes, its cell selection, the marked range
 * and the controller of its tools. The window that shows the sheet hands it in.
 */
public abstract class HitIterator
{
	/**
	 * The tools of a view: the active one, whether cells may be dragged, and cell editing.
	 */
	public interface Controller
	{
		Object getActiveTool();

		boolean isDragEnabled();

		void setEditing(boolean editing);
	}

	/**
	 * The range marked for copying, shown with a moving border.
	 */
	public interface Marker
	{
		CellRange3 getRange();
	}

	private static boolean multiSheetSelection;

	/**
	 * Whether more than one sheet is selected, so that a selection is set on all of them.
	 */
	public static boolean isMultiSheetSelection()
	{
		return multiSheetSelection;
	}

	public static void setMultiSheetSelection(boolean multiple)
	{
		multiSheetSelection = multiple;
	}

	public abstract SheetModel getSheetModel();

	public abstract Controller getController();

	public abstract void requestFocus();

	public abstract SelectionList getSelection();

	/**
	 * The pane under the point, or -1 outside the panes.
	 */
	public abstract int findPane(int x, int y);

	/**
	 * The pane nearest to the point, so that a point outside the panes still maps to one.
	 */
	public abstract int findNearestPane(int x, int y);

	/**
	 * Puts the first visible cell of the pane into the point.
	 */
	public abstract void preparePoint(int pane, CellPosition point);

	/**
	 * The pane at the index; the flags name the parts of its layout that the caller reads.
	 */
	public abstract PaneLayout getPane(int pane, int flags);

	/**
	 * Whether a range is marked for copying.
	 */
	public abstract boolean isMarking();

	public abstract Marker getMarker();

	/**
	 * Selects the cells from the first to the last row and column, with the active cell and the
	 * anchor cell given.
	 *
	 * @param repaint whether the view is repainted
	 */
	public abstract void setSelection(int firstRow, int firstCol, int lastRow, int lastCol, int activeRow, int activeCol,
			int anchorRow, int anchorCol, boolean repaint);
}
