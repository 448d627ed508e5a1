package com.selnotia.spreadsheet;

import com.selnotia.style.Box;

/**
 * The box in a window that shows a sheet and its drawing. The window hands it in.
 */
public abstract class DrawingBox extends Box
{
	/**
	 * Whether a cell is being edited in place.
	 */
	public abstract boolean isInPlaceEditing();

	/**
	 * Whether the box flashes a range, during which the selection does not follow the mouse.
	 */
	public abstract boolean isFlashing();

	/**
	 * Scrolls the active pane so that the cell is shown.
	 *
	 * @param update whether the box is repainted at once
	 */
	public abstract void scrollTo(int row, int col, boolean update);
}
