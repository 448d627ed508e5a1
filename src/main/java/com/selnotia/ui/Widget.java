package com.selnotia.ui;

import java.awt.Component;

/**
 * A control of a window, such as an edit field, that reports its events to its listeners.
 */
public interface Widget
{
	/**
	 * The component that shows the widget.
	 */
	Component getComponent();

	void requestFocus();

	boolean hasInputFocus();

	void addWidgetListener(WidgetListener listener);

	void removeWidgetListener(WidgetListener listener);
}
