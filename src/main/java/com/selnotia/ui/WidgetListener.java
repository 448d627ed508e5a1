package com.selnotia.ui;

/**
 * Receives the events of a widget. Each method tells whether the event was used; an event that a
 * listener uses goes to no further listener.
 */
public interface WidgetListener
{
	boolean onFocus(Widget widget);

	/**
	 * A key was pressed; the key is a key code of java.awt.event.KeyEvent.
	 */
	boolean onKeyPressed(Widget widget, int key);

	boolean onKeyTyped(Widget widget, char keyChar);

	/**
	 * A mouse button was pressed at the point, in the coordinates of the widget.
	 */
	boolean onMousePressed(Widget widget, int x, int y);

	/**
	 * The text of the field changed.
	 */
	void fieldChanged(EditField field);
}
