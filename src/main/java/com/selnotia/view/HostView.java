package com.selnotia.view;

import com.selnotia.ss.SheetController;

/**
 * What a component or context shows its content through: the sheet model of a component, or the
 * edit host of a drawing. It is told the controller that handles the edits of what it shows.
 */
public abstract class HostView
{
	private SheetController controller;

	public void setController(SheetController controller)
	{
		this.controller = controller;
	}

	/**
	 * The controller of the edits, or null before one is set.
	 */
	public SheetController getController()
	{
		return controller;
	}
}
