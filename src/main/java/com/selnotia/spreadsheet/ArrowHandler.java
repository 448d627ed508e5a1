package com.selnotia.spreadsheet;

import com.selnotia.input.InputHandler;

/**
 * Handles the mouse on its part of the window. The controller gives it a press where no other
 * handler of an editable selection applies, and in a window whose cells are picked as references
 * for a formula written in another window.
 */
class ArrowHandler extends InputHandler
{
	ArrowHandler(CellEditController controller)
	{
		super(controller);
	}
}
