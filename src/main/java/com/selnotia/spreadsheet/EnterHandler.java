package com.selnotia.spreadsheet;

import com.selnotia.input.InputHandler;

/**
 * Handles the mouse where a drag moves the selected cells; the controller uses it only where no
 * selected sheet is protected.
 */
class EnterHandler extends InputHandler
{
	EnterHandler(CellEditController controller)
	{
		super(controller);
	}
}
