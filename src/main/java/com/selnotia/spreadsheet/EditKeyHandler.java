package com.selnotia.spreadsheet;

import com.selnotia.input.InputHandler;

/**
 * Handles the mouse on its part of the window, where a press changes the outline. The controller
 * gives it a press while object editing is on and every selected sheet allows outline changes
 * (0x40000000).
 */
class EditKeyHandler extends InputHandler
{
	EditKeyHandler(CellEditController controller)
	{
		super(controller);
	}
}
