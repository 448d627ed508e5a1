package com.selnotia.spreadsheet;

/**
 * The view of the active sheet of a window, as its cell edit controller sees it: the cell
 * selection, the frozen panes, the zoom, and the settings that say which edits the view allows.
 * The window hands it in.
 */
public interface ViewOptions
{
	CellSelection getCellSelection();

	/**
	 * The object the cell selection is the selection of.
	 */
	Object getSelectionOwner();

	/**
	 * Makes the selection the cell selection of the owner.
	 */
	void setSelection(Object owner, CellSelection selection);

	boolean hasFrozenPanes();

	/**
	 * The number of frozen rows and columns at the top and left.
	 */
	int getFrozenRows();

	int getFrozenCols();

	/**
	 * The pane that shows the cell.
	 */
	int getPaneIndex(int row, int col);

	/**
	 * The zoom, 1 for 100%.
	 */
	double getScale();

	/**
	 * The last row or column index that an edit may grow over.
	 */
	int getMaxIndex();

	/**
	 * 1 when the view takes the mouse even while its window is not the active one.
	 */
	int getFocusMode();

	boolean allowsSelection();

	boolean allowsArrowKeys();

	boolean allowsDelete();

	boolean allowsFormulas();

	/**
	 * Whether text of several lines may be edited in the cell rather than in a dialog.
	 */
	boolean allowsInCellEditing();

	/**
	 * Whether the rows, columns and outlines may be changed with the mouse.
	 */
	boolean allowsObjectEditing();

	/**
	 * Whether Tab moves the active cell.
	 */
	boolean isTabEnabled();

	/**
	 * Whether an entry is offered for the next cell after Enter or Tab, from the texts above it.
	 */
	boolean isAutoCompleteEnabled();

	/**
	 * Whether cells are edited in an editor laid over them.
	 */
	boolean usesDropDowns();

	/**
	 * Whether an edit of a locked cell reports an error.
	 */
	boolean showsLockedCellWarning();
}
