package com.selnotia.spreadsheet;

import com.selnotia.input.InputHandler;

/**
 * Handles the mouse over the outline of the window; the controller uses it where every selected
 * sheet allows outline changes (0x40000000).
 */
class EditKeyHandler extends InputHandler
{
	EditKeyHandler(CellEditController controller)
	{
		super(controller);
	}
}
