package com.selnotia.ss;

import com.selnotia.ui.Pane;

/**
 * Makes the scroll bars of the panes of a sheet view.
 */
public interface ScrollBarFactory
{
	/**
	 * A new scroll bar for the pane.
	 */
	ScrollBar newScrollBar(Pane pane);
}
