package com.selnotia.input;

import com.selnotia.ui.Widget;

/**
 * The window an input controller works in, as the controller sees it: the mouse position and the
 * modifier keys of the event being handled, the widgets laid out in it, and the dialogs and
 * messages it shows. The window hands it in.
 */
public interface InputHost
{
	/**
	 * The position of the mouse in the window.
	 */
	int getMouseX();

	int getMouseY();

	/**
	 * The modifier keys of the event being handled, as the masks of java.awt.event.InputEvent.
	 */
	int getModifiers();

	/**
	 * Whether typed characters go into the field that is being edited, rather than to the window.
	 */
	boolean acceptsTyping();

	/**
	 * Lets the user edit a text of several lines.
	 *
	 * @return the edited text, or null when the dialog was cancelled
	 */
	String showTextDialog(String caption, String text, int rows, int columns, int selectionStart, int selectionEnd);

	/**
	 * Shows a message to the user; the text is a message key.
	 */
	void showMessage(String message);

	void addWidget(Widget widget);

	void removeWidget(Widget widget);
}
