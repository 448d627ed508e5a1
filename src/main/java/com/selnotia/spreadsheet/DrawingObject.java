package com.selnotia.spreadsheet;

import com.selnotia.util.SheetException;

/**
 * The drawing of a sheet that the mouse tools act on: its protection, its columns and its undo
 * list. The window that shows the sheet hands it in.
 */
public interface DrawingObject
{
	boolean isProtected();

	/**
	 * Whether the protection keeps the formats, column widths among them, from being changed.
	 */
	boolean isFormatLocked();

	boolean isResizeDisabled();

	/**
	 * Whether a cell is being edited.
	 */
	boolean isEditing();

	/**
	 * The widths of the columns.
	 */
	ChartLine getColumns();

	boolean isUndoEnabled();

	void addUndo(DrawingObject2 undo) throws SheetException;
}
