package com.selnotia.spreadsheet;

import com.selnotia.input.InputHandler;

/**
 * Handles the mouse over the tabs of the sheets.
 */
class TabHandler extends InputHandler
{
	TabHandler(CellEditController controller)
	{
		super(controller);
	}
}
