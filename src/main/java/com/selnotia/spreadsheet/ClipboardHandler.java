package com.selnotia.spreadsheet;

import com.selnotia.input.InputHandler;

/**
 * Handles the mouse where a drag changes the rows; the controller uses it where every selected
 * sheet allows 16.
 */
class ClipboardHandler extends InputHandler
{
	ClipboardHandler(CellEditController controller)
	{
		super(controller);
	}
}
