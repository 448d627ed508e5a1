package com.selnotia.ui;

import com.selnotia.spreadsheet.DrawingObject;
import com.selnotia.spreadsheet.SheetContext;

/**
 * Follows the mouse over a sheet window for a drawing object. The window that shows the sheet
 * gives the tracker its view and, before each event, the mouse position; the subclass handles the
 * drag.
 */
public class MouseTracker
{
	protected final DrawingObject owner;

	/**
	 * The cursor shown while the tracker is active.
	 */
	protected short cursorType;

	/**
	 * Whether the tracker works in the cell grid rather than in the headers.
	 */
	protected final boolean inGrid;

	private SheetContext view;

	private int x;

	private int y;

	protected MouseTracker(DrawingObject owner, short cursorType, boolean inGrid)
	{
		this.owner = owner;
		this.cursorType = cursorType;
		this.inGrid = inGrid;
	}

	public SheetContext getView()
	{
		return view;
	}

	public void setView(SheetContext view)
	{
		this.view = view;
	}

	/**
	 * Takes the position of the mouse in the window.
	 */
	public void moveTo(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * The horizontal position of the mouse in the window.
	 */
	public int x()
	{
		return x;
	}

	/**
	 * The vertical position of the mouse in the window.
	 */
	public int y()
	{
		return y;
	}

	/**
	 * Handles a press or a drag of the mouse; the tracker itself uses none.
	 *
	 * @return whether the event was used
	 */
	public boolean handleDrag()
	{
		return false;
	}

	/**
	 * Whether the mouse is outside the headers of the pane under it, where the tracker does not
	 * apply; the tracker itself applies nowhere.
	 */
	public boolean isOutsideHeader()
	{
		return true;
	}
}
