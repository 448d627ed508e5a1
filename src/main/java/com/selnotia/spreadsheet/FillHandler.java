package com.selnotia.spreadsheet;

import com.selnotia.input.InputHandler;

/**
 * Handles the mouse on the fill handle of the selection. The controller tries it before every
 * other handler.
 */
class FillHandler extends InputHandler
{
	FillHandler(CellEditController controller)
	{
		super(controller);
	}
}
