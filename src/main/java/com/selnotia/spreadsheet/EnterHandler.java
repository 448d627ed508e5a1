package com.selnotia.spreadsheet;

import com.selnotia.input.InputHandler;

/**
 * Handles the mouse on its part of the window. The controller gives it a press only where no
 * selected sheet is protected.
 */
class EnterHandler extends InputHandler
{
	EnterHandler(CellEditController controller)
	{
		super(controller);
	}
}
