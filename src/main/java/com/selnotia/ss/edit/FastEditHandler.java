package com.selnotia.ss.edit;

import com.selnotia.input.InputController;
import com.selnotia.input.InputHandler;

/**
 * Handles the mouse where a press edits a cell at once, such as the button of a cell's list.
 */
public class FastEditHandler extends InputHandler
{
	public FastEditHandler(InputController controller)
	{
		super(controller);
	}
}
