package com.selnotia.ui;

import com.selnotia.graphics.Rect;

/**
 * The side that lays out a widget which sizes itself, such as an in-cell editor that grows with
 * its text.
 */
public interface WidgetHost
{
	/**
	 * Makes room for the widget: the rectangle asks for a position and size and is set to the one
	 * the widget gets.
	 *
	 * @return whether the rectangle changed
	 */
	boolean fitEditorRect(Rect rect);
}
