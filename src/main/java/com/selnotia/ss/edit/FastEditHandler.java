package com.selnotia.ss.edit;

import com.selnotia.input.InputController;
import com.selnotia.input.InputHandler;

/**
 * Handles the mouse on its part of the window. The cell edit controller tries it after its tab
 * handler and before its arrow handler.
 */
public class FastEditHandler extends InputHandler
{
	public FastEditHandler(InputController controller)
	{
		super(controller);
	}
}
