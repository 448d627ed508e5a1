package com.selnotia.spreadsheet;

import com.selnotia.graphics.Range;
import com.selnotia.ui.Widget;

/**
 * Takes the events of a workbook window for the edit of its cell edit controller while it is
 * active: a book event brings the edit up to date, a widget's event brings the focus back to the
 * editor, and a change of the view's bounds lays the editor out again over its cell.
 */
public class InputDelegate
{
	private final CellEditController controller;

	private final Range bounds = new Range();

	private boolean active;

	public InputDelegate(CellEditController controller)
	{
		this.controller = controller;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	/**
	 * @return whether the delegate took the event
	 */
	public boolean handleEvent(BookEvent event)
	{
		if (!active || !controller.isEditing())
			return false;
		controller.refreshView();
		return true;
	}

	/**
	 * @return whether the delegate took the widget's event
	 */
	public boolean handleWidget(Widget widget)
	{
		if (!active || !controller.isEditing())
			return false;
		controller.focusEditor();
		return true;
	}

	/**
	 * Takes the bounds of the view: its left, top, right and bottom.
	 */
	public void updateBounds(Range range)
	{
		bounds.set(range.left, range.top, range.right, range.bottom);
		if (active)
			controller.layoutEditor();
	}

	/**
	 * The bounds of the view as updateBounds last gave them.
	 */
	public Range getBounds()
	{
		return bounds;
	}
}
