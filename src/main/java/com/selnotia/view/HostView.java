package com.selnotia.view;

import com.selnotia.border.Rect;
import com.selnotia.pool.SelectionSource;
import com.selnotia.ss.SheetController;

/**
 * What a component or context shows its content through: the sheet model of a component, or the
 * edit host of a drawing. It is told the controller that handles the edits of what it shows.
 */
public abstract class HostView
{
	private SheetController controller;
	private final Rect bounds = new Rect();
	private Object selectionTarget;
	private SelectionSource selection;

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

	/**
	 * The area of the view on its surface.
	 */
	public Rect getBounds()
	{
		return bounds;
	}

	/**
	 * Shows the selection kept by selection over target; a null target shows it over the whole
	 * view.
	 */
	public void attach(Object target, SelectionSource selection)
	{
		this.selectionTarget = target;
		this.selection = selection;
	}

	/**
	 * The selection attached to the view, or null.
	 */
	public SelectionSource getSelectionSource()
	{
		return selection;
	}

	public Object getSelectionTarget()
	{
		return selectionTarget;
	}
}
