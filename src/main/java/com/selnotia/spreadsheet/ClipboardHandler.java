package com.selnotia.spreadsheet;

import com.selnotia.input.InputHandler;

/**
 * Handles the mouse on its part of the window. The controller gives it a press while object
 * editing is on and every selected sheet allows the operation 16.
 */
class ClipboardHandler extends InputHandler
{
	ClipboardHandler(CellEditController controller)
	{
		super(controller);
	}
}
