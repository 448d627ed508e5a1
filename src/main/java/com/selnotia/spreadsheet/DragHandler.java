package com.selnotia.spreadsheet;

import com.selnotia.input.InputHandler;

/**
 * Handles the mouse where a drag changes the columns; the controller uses it where every
 * selected sheet allows 8.
 */
class DragHandler extends InputHandler
{
	DragHandler(CellEditController controller)
	{
		super(controller);
	}
}
