package com.selnotia.spreadsheet;

import com.selnotia.input.InputHandler;

/**
 * Handles the mouse on its part of the window. The controller checks it where no selected sheet is
 * protected, before the fast edit and arrow handlers.
 */
class TabHandler extends InputHandler
{
	TabHandler(CellEditController controller)
	{
		super(controller);
	}
}
