package com.selnotia.spreadsheet;

import com.selnotia.input.InputHandler;

/**
 * Handles the mouse over the cells, where a press selects them, also for the references of a
 * formula written in another window.
 */
class ArrowHandler extends InputHandler
{
	ArrowHandler(CellEditController controller)
	{
		super(controller);
	}
}
